package ru.ralvotec.stubs.stimate;

import java.util.HashMap;
import java.util.Map;

import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClientManager;
import ru.ralvotec.abi.gateway.impl.com.aop.StimateAsyncAdvice;
import ru.ralvotec.abi.gateway.impl.com.async.StimateBinaryIntermediateResponsePostProcessor;
import ru.ralvotec.abi.gateway.impl.com.async.StimateCallbackResponseHandler;
import ru.ralvotec.abi.gateway.impl.com.async.StimateIntermediateResponsePostProcessor;
import ru.ralvotec.abi.gateway.impl.com.async.StimateJsonIntermediateResponsePostProcessor;
import ru.ralvotec.abi.gateway.impl.com.dispatcher.DispatchGatewayManager;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.StimateGsonFactory;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;

/**
 * The stand-in started on a free loopback port and the program's dispatch gateway and Stimate session pointed at it,
 * as the gateway tests share them.
 */
final class StandInGateways {

    final StimateServer server;
    final DispatchGatewayClient client;
    final GsonBean gson = new GsonBean(StimateGsonFactory.createGson());

    private StandInGateways(StimateServer server, DispatchGatewayClient client) {
        this.server = server;
        this.client = client;
    }

    static StandInGateways start() throws Exception {
        StimateServer server = new StimateServer(StimateData.load());
        server.start(0);
        StandardEnvironment environment = new StandardEnvironment();
        Map<String, Object> settings = new HashMap<>();
        settings.put("abi.gw.http.host", "127.0.0.1");
        settings.put("abi.gw.http.port", server.getPort());
        environment.getPropertySources().addFirst(new MapPropertySource("test", settings));
        DispatchGatewayManager.start(environment);
        StimateSessionManager.createAndInstall();
        return new StandInGateways(server, DispatchGatewayClientManager.create(DispatchGatewayManager.getDispatchGateway()));
    }

    void stop() {
        client.close();
        StimateSessionManager.release();
        DispatchGatewayManager.stop();
        server.stop();
    }

    ComSecurityGateway security() {
        ComSecurityGateway security = new ComSecurityGateway();
        security.setClient(client);
        security.setGson(gson);
        return security;
    }

    /** The login page's login into the demo configuration. */
    AuthenticationResult login(String user, String password, String workplace) {
        return security().login("demo.drx", user, password, workplace, "127.0.0.1", "JUnit");
    }

    /** A gateway with the client and, where it has one, the gson the program's context injects. */
    <G extends BaseComGatewayImpl> G wire(G gateway) {
        gateway.setClient(client);
        if (ReflectionUtils.findField(gateway.getClass(), "gson") != null) {
            ReflectionTestUtils.setField(gateway, "gson", gson);
        }
        return gateway;
    }

    /** A gateway as the program's context wires it, its @StimateAsync methods behind the program's advice. */
    @SuppressWarnings("unchecked")
    <G extends BaseComGatewayImpl> G async(G gateway, GenericApplicationContext context) {
        wire(gateway);
        StimateIntermediateResponsePostProcessor intermediate = new StimateIntermediateResponsePostProcessor();
        ReflectionTestUtils.setField(intermediate, "json", new StimateJsonIntermediateResponsePostProcessor(null, gson));
        ReflectionTestUtils.setField(intermediate, "binary", new StimateBinaryIntermediateResponsePostProcessor(null, gson));
        ReflectionTestUtils.setField(gateway, "intermediateResponseHandler", intermediate);
        ReflectionTestUtils.setField(gateway, "callbackHandler", new StimateCallbackResponseHandler(context));
        context.registerBean((Class<G>) gateway.getClass(), () -> gateway);
        AspectJProxyFactory proxy = new AspectJProxyFactory(gateway);
        proxy.setProxyTargetClass(true);
        proxy.addAspect(StimateAsyncAdvice.class);
        return proxy.getProxy();
    }
}
