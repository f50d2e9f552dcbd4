/*
 * Exposes security checks through a process-wide singleton that forwards each SecurityService
 * call, plus the super-user helpers, to a ServerSecurityService supplied through init. Until init
 * runs, the delegate is null and every forwarding call throws NullPointerException.
 */
package ru.ralvotec.abi.modules.security;

import java.util.function.Function;
import java.util.function.Supplier;

import ru.ralvotec.abi.modules.security.context.SecurityContext;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.security.shared.SecurityService;

public final class ServerSecurity implements SecurityService {
    /**
     * Created eagerly when the class loads; the private constructor leaves get() as the only way
     * to reach it.
     */
    private final static ServerSecurity instance = new ServerSecurity();

    public static ServerSecurity get() {
        return instance;
    }

    private ServerSecurityService securityService;

    private ServerSecurity() {
    }

    /**
     * Must run before any other method. A later call replaces the delegate for every caller.
     */
    public void init(final ServerSecurityService securityService) {
        this.securityService = securityService;
    }

    @Override
    public boolean isAuthenticated() {
        return this.securityService.isAuthenticated();
    }

    @Override
    public SecurityContext getSecurityContext() {
        return this.securityService.getSecurityContext();
    }

    @Override
    public boolean isAnonymous() {
        return this.securityService.isAnonymous();
    }

    public <T, R> R doAsSuperUser(Function<T, R> function, T argument) {
        return this.securityService.doAsSuperUser(function, argument);
    }

    public void doAsSuperUser(Runnable function) {
        this.securityService.doAsSuperUser(function);
    }

    /**
     * Adapts the supplier to the Function overload, passing null as the ignored argument, so it
     * goes through the same super-user handling.
     */
    public <T> T doAsSuperUser(Supplier<T> supplier) {
        return doAsSuperUser(t -> supplier.get(), null);
    }

    @Override
    public boolean isSuperUser() {
        return this.securityService.isSuperUser();
    }

    @Override
    public void assertAnyPermission(String... permissions) {
        this.securityService.assertAnyPermission(permissions);
    }

    @Override
    public void assertPermissions(String... permissions) {
        this.securityService.assertPermissions(permissions);
    }

    @Override
    public boolean hasAnyPermission(String... permissions) {
        return this.securityService.hasAnyPermission(permissions);
    }

    @Override
    public boolean hasPermissions(String... permissions) {
        return this.securityService.hasPermissions(permissions);
    }

    @Override
    public boolean isAccessible(Object object) {
        return this.securityService.isAccessible(object);
    }

    @Override
    public boolean isReadonlyUser() {
        return this.securityService.isReadonlyUser();
    }

}
