/*
 * Extends XML-RPC's request-specific processor factory so that the handler made for each request
 * gets the bean list before it is used. getRequestProcessor creates the handler through the
 * superclass and then calls its public init(List) by reflection.
 */
package nl.zendatix.lat.ams.xmlrpc;

import java.util.List;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

/**
 * Creates a handler for each request and hands it the servlet's beans through the handler's
 * <code>init(List)</code>.
 */
public class AmsProcessorFactory extends RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory {

    private final List<Object> mBeans;

    public AmsProcessorFactory(List<Object> beans) {
        // The same list goes to every handler.
        mBeans = beans;
    }

    @Override
    protected Object getRequestProcessor(Class pClass, XmlRpcRequest pRequest) throws XmlRpcException {
        Object handler = super.getRequestProcessor(pClass, pRequest);
        try {
            // If a handler class has no public init(List), or its init throws, the result is an
            // XmlRpcException naming the class, and the request fails.
            pClass.getMethod("init", List.class).invoke(handler, mBeans);
        } catch (Exception e) {
            throw new XmlRpcException("failed to initialize " + pClass.getName(), e);
        }
        return handler;
    }
}
