package ru.ZalteVio.JCP.ControlPane;

import java.util.Arrays;

import javax.swing.Icon;

import ru.ZalteVio.JCP.tools.Array;

/**
 * Adds a cached password to a view so its container or store is unlocked once per session.
 */
abstract class PageKeys$OutViewWithPassword extends PageKeys$OutView
{

    protected PageKeys$OutViewWithPassword(PageKeys keys, String s, Icon icon,
      String description)
    {
        super(keys, s, icon, description);
        pageKeys = keys;
        password = null;
        passwordSet = false;
    }

    void clearPassword()
    {
        // The array is wiped in place, so any caller still holding it sees zeros.
        if(password != null)
            Array.clear(password);
    }

    abstract boolean changePassword();

    char[] getPassword()
    {
        return password;
    }

    void setPassword(char newPassword[])
    {
        boolean flag = true;
        // Passing the same contents again keeps the current array and does not wipe it; otherwise
        // the old array is cleared before being replaced.
        if(password != null && newPassword != null)
            flag = !Arrays.equals(password, newPassword);
        if(flag)
        {
            clearPassword();
            password = newPassword;
        }
    }

    boolean isPasswordSet()
    {
        return passwordSet;
    }

    void setPasswordSet(boolean flag)
    {
        passwordSet = flag;
    }

    /**
     * Wipes the cached password when the view is collected.
     */
    public void finalize()
        throws Throwable
    {
        clearPassword();
        super.finalize();
    }

    private char password[];
    private boolean passwordSet;
    final PageKeys pageKeys;
}
