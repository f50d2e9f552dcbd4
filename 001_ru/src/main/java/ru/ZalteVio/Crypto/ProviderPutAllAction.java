/*
 * Privileged action that copies every entry of the held map into the provider using putAll, then
 * returns that same map.
 */
package ru.ZalteVio.Crypto;

import java.security.PrivilegedAction;
import java.util.Map;

class ProviderPutAllAction implements PrivilegedAction {

    final CryptoProvider provider;
    final Map map;
    
    ProviderPutAllAction(
        CryptoProvider provider,
        Map map
    ) {
        this.provider = provider;
        this.map = map; 
    }
    
    public Object run() {

        provider.putAll( map );
        
        return map;

    }

}
