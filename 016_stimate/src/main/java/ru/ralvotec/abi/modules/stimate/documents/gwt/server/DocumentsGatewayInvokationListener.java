/*
 * Spring listener around gateway calls that enforces document permissions and strips record-set
 * values. Before a TableGateway method runs, it finds RpcRequest arguments (single, array or
 * inside a collection). For documents/HandleDocument commands it asserts create, delete, update or
 * read permission for DocCfgID and removes fields the user may not set. For @StimateAsync methods
 * it also stores the command, docCfgId and sectionId in the async call context. After a
 * synchronous call, GetRecords results are filtered for inaccessible values. When an async call
 * ends, that stored context drives the same filtering in updateDocument.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.server;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.gateway.common.TableGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.document.DocumentsGateway;
import ru.ralvotec.abi.gateway.impl.com.AbstractGatewayListener;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.stimate.security.shared.StimatePermissions;
import ru.ralvotec.common.shared.util.SafeUtils;

@Lazy
@Component
public class DocumentsGatewayInvokationListener extends AbstractGatewayListener
{

	/**
	 * Commands whose terminal async TableGateway results get filtered; DeleteRecord is not among
	 * them.
	 */
	private static final Set<String> DOC_ASYNC_COMMANDS_TO_POSTPROCESS=new HashSet<String>(Arrays.asList("CreateRecord","PostRecord","GetRecords","CreateRecordCopy"));

	private DocumentsSecurityConstraints securityConstraints;

	public DocumentsGatewayInvokationListener(@Lazy DocumentsGateway documentsGateway)
	{
		this.securityConstraints=new DocumentsSecurityConstraints(documentsGateway);
	}


	@Override
	public void beforeServiceMethod(Method method, Object[] args)
	{
		// Methods declared outside TableGateway and its subtypes pass through untouched.
		if(!TableGateway.class.isAssignableFrom(method.getDeclaringClass()))
		{
			return;
		}
		
		final boolean async=method.getAnnotation(StimateAsync.class)!=null;
		
		for(final Object arg:args)
		{
			if(arg instanceof RpcRequest)
			{
				preProcessRequest((RpcRequest)arg,async);
			}
			else if(arg instanceof RpcRequest[])
			{
				preProcessRequests((RpcRequest[])arg,async);
			}
			else if(arg instanceof Collection)
			{
				Collection<?> collection=((Collection<?>)arg);
				// Non-RpcRequest elements are skipped and nested arrays are not inspected.
				for(final Object object:collection)
				{
					if(object instanceof RpcRequest)
					{
						preProcessRequest((RpcRequest)object,async);
					}
				}
			}
		}
		
		
	}

	@Override
	public void afterServiceMethod(Method method, Object[] args, Object result)
	{
		if(result==null)
		{
			return;
		}
		if(!TableGateway.class.isAssignableFrom(method.getDeclaringClass()))
		{
			return;
		}
		
		RecordSet rs=null;
		if(result instanceof StimateAsyncResponse<?>)
		{
			StimateAsyncResponse<?> stimateAsyncResponse=(StimateAsyncResponse<?>)result;
			// The async wrapper is unwrapped first, so its payload can still match RecordSet or
			// RecordSetWrapper below.
			result=stimateAsyncResponse.getResult();
		}
		if(result instanceof RecordSet)
		{
			rs=(RecordSet)result;
		}
		else if(result instanceof RecordSetWrapper)
		{
			RecordSetWrapper recordSetWrapper=(RecordSetWrapper)result;
			rs=recordSetWrapper.getRecordSet();
		}
		else
		{
			// Any other result type is returned unfiltered.
			return;
		}

		for( Object arg:args)
		{
			if(arg instanceof RpcRequest)
			{
				// Every request found in the arguments is checked against the same record set.
				postProcessResult(rs, new RpcRequest[] {(RpcRequest)arg});
			}
			else if(arg instanceof RpcRequest[])
			{
				postProcessResult(rs, (RpcRequest[])arg);
			}
			else if(arg instanceof Collection)
			{
				Collection<?> collection=((Collection<?>)arg);
				for(final Object object:collection)
				{
					if(object instanceof RpcRequest)
					{
						postProcessResult(rs, new RpcRequest[] {(RpcRequest)object});
					}
				}
			}
		}
	}
	
	@Override
	public <T> void afterTerminalAsyncResponse(StimateAsyncCallContext ctx,Method endMethod,StimateResponse response,StimateAsyncResponse<T> asyncResponse)
	{
		if(DocumentsGateway.class.isAssignableFrom(endMethod.getDeclaringClass()))
		{
			if("UpdateDocument".equals(ctx.getGatewayMethod()))
			{
				updateDocument(ctx,asyncResponse);
			}
		}
		else if(TableGateway.class.isAssignableFrom(endMethod.getDeclaringClass()))
		{
			// This key is set only by preProcessRequests for async calls. For example, an async
			// PostRecord stores "PostRecord" here, which is in the set, so its result is filtered.
			final String command=ctx.getData().get("documentCommand");
			if(command!=null&&DOC_ASYNC_COMMANDS_TO_POSTPROCESS.contains(command))
			{
				updateDocument(ctx,asyncResponse);
			}
		}
		
	}

	private void preProcessRequest(RpcRequest rpcRequest,boolean async)
	{
		preProcessRequests(new RpcRequest[] {rpcRequest},async);
	}
	private void preProcessRequests(RpcRequest[] rpcRequests,boolean async)
	{
		for(final RpcRequest rpcRequest:rpcRequests)
		{
			// Only requests for the documents module with the HandleDocument token and a non-null
			// command are checked.
			if("documents".equals(rpcRequest.getModule())&&"HandleDocument".equals(rpcRequest.getToken())&&rpcRequest.getCommand()!=null)
			{
				final String doccfgid=SafeUtils.toString(rpcRequest.getParameters().get("DocCfgID"));
				final String sectionId=SafeUtils.toString(rpcRequest.getParameters().get("SectionID"));
				if(async)
				{
					// These three keys are read back in afterTerminalAsyncResponse and
					// updateDocument once the async call ends.
					rpcRequest.addAsyncCallContextParam("documentCommand", rpcRequest.getCommand().getCommandName())
					.addAsyncCallContextParam("docCfgId", doccfgid)
					.addAsyncCallContextParam("sectionId", sectionId);
				}
		
				if("CreateRecord".equals(rpcRequest.getCommand().getCommandName())||"CreateRecordCopy".equals(rpcRequest.getCommand().getCommandName()))
				{
					// Create and copy both need create permission, and their record set is passed
					// to removeNotPermittedValues with the mode "c".
					ServerSecurity.get().assertPermissions(StimatePermissions.create(doccfgid));
					final RecordSet recordSet=(RecordSet)rpcRequest.getCommand().getCommandContent().get("recordSet");
					securityConstraints.removeNotPermittedValues(recordSet, sectionId, doccfgid,"c");
				}
				else if("DeleteRecord".equals(rpcRequest.getCommand().getCommandName()))
				{
					ServerSecurity.get().assertPermissions(StimatePermissions.delete(doccfgid));
				}
				else if("PostRecord".equals(rpcRequest.getCommand().getCommandName()))
				{
					ServerSecurity.get().assertPermissions(StimatePermissions.update(doccfgid));
					final RecordSet recordSet=(RecordSet)rpcRequest.getCommand().getCommandContent().get("recordSet");
					// An update strips values the section does not allow to be modified before the
					// call proceeds.
					securityConstraints.removeUnmodifiableValues(recordSet, sectionId, doccfgid);
				}
				else if("GetRecords".equals(rpcRequest.getCommand().getCommandName()))
				{
					// GetRecords is checked for read here and again in postProcessResult once the
					// result arrives.
					ServerSecurity.get().assertPermissions(StimatePermissions.read(doccfgid));
				}
			}
		}
		
	}

	private RecordSet postProcessResult(RecordSet result, RpcRequest[] rpcRequests)
	{
		if(result==null)
		{
			return null;
		}
		for(final RpcRequest rpcRequest:rpcRequests)
		{
			if("documents".equals(rpcRequest.getModule())&&"HandleDocument".equals(rpcRequest.getToken())&&rpcRequest.getCommand()!=null)
			{
				final String commandName=rpcRequest.getCommand().getCommandName();
				if("GetRecords".equals(commandName))
				{
					// String.valueOf turns an absent parameter into the text "null".
					String doccfgid=String.valueOf(rpcRequest.getParameters().get("DocCfgID"));
					final String sectionId=String.valueOf(rpcRequest.getParameters().get("SectionID"));
					ServerSecurity.get().assertPermissions(StimatePermissions.read(doccfgid));
					securityConstraints.removeInaccessibleValues(result,sectionId,doccfgid);
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the section and document ids that preProcessRequests stored in the context.
	 * RecordSetWrapper is checked before RecordSet, and any other result is left alone.
	 */
	private void updateDocument(StimateAsyncCallContext ctx,StimateAsyncResponse<?> response)
	{
		final Object result=response.getResult();
		final RecordSet rs;
		if(result instanceof RecordSetWrapper)
		{
			final RecordSetWrapper recordSetWrapper=(RecordSetWrapper)result;
			rs=recordSetWrapper.getRecordSet();
		}
		else if(result instanceof RecordSet)
		{
			rs=(RecordSet)result;
		}
		else
		{
			return;
		}
		final String sectionId=ctx.getData().get("sectionId");
		final String docCfgId=ctx.getData().get("docCfgId");
		
		securityConstraints.removeInaccessibleValues(rs,sectionId,docCfgId);
	}
	
}
