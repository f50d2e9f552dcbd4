package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.support.SupportGateway;
import ru.ralvotec.abi.gateway.support.model.SupportRequestInfo;
import ru.ralvotec.abi.gateway.support.model.SupportRequestParams;
import ru.ralvotec.abi.gateway.support.model.SupportRequestResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.SupportRpc;

@Service
public class SupportRpcImpl extends BaseRpcServiceImpl implements SupportRpc {

	@Autowired
	private SupportGateway gateway;
	
	/**
	 * Passes the request straight to the support gateway; the response is returned as the gateway
	 * built it.
	 */
	@Override
	public SupportRequestResponse sendToSupport(SupportRequestParams requestParams)
	{
	    return gateway.sendToSupport(requestParams);
	}
	
	/**
	 * Both flags go to the gateway unchanged and select which requests are listed.
	 */
	@Override
    public SupportRequestInfo[] getSupportRequestsList(boolean isNotClosed, boolean isOnlyMy)
    {
        return gateway.getSupportRequestsList(isNotClosed, isOnlyMy);
    }

    /**
     * Закрытие заявки в поддержку, с комментарием и оценкой обработки обращения
     * 
     * @param id - номер обращения
     * @param status - статус обращения
     * @param rating - оценка обработки обращения
     * @param comment - комментарий к оценке
     */
    @Override
    public SupportRequestInfo closeSupportRequest(int id, int status, int rating, String comment)
    {
	return (gateway.closeSupportRequest(id, status, rating, comment));
    }
	

}
