package ru.ralvotec.common.gwt.client.rpc;

/** Информация о вызовах. */
public class RpcStats
{
    private static RpcStats instance;

    /** 
     * Singleton.
     * 
     * @return Information about rpc statistics.
     */
    public static RpcStats get()
    {
        // Lazy and unsynchronized. This is fine because browser JS runs on a single thread.
        if (instance == null)
            instance = new RpcStats();
        
        return instance;
    }
    
    /** Количество одновременно выполняющихся запросов. */
    private int activeRequests;
    
    /**
     * Количество одновременно выполняющихся запросов.
     * @return the activeRequests
     */
    public int getActiveRequests()
    {
        return activeRequests;
    }


    /**
     * Взведение счетчика выполняющихся запросов.
     */
    void incrementActiveRequests()
    {
        activeRequests ++;
    }

    /**
     * Drop счетчика выполняющихся запросов.
     */
    void decrementActiveRequests()
    {
        // The counter stays at 0 or above even if a decrement has no matching increment.
        if (activeRequests > 0)
            activeRequests --;
    }
   
}
