/*
 * Serves XML-RPC handler classes behind HTTP basic authentication, using beans from a Spring bean
 * factory. On init the servlet reads the Spring file from the classpath, keeps the authentication
 * service, and collects two DAO beans into a list. It then calls the parent init, which builds the
 * handler mapping through the two mapping overrides. Every request passes isAuthenticated before
 * its handler runs. Handler processors come from an AmsProcessorFactory built from the bean list,
 * so that list must be filled before the parent init runs.
 */
package nl.zendatix.lat.ams.xmlrpc.servlets;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletConfig;

import nl.zendatix.lat.ams.authentication.impl.IntegratedAuthenticationSrv;
import nl.zendatix.lat.ams.xmlrpc.AmsProcessorFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.metadata.XmlRpcSystemImpl;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

public class NodeAccessibilityServlet extends XmlRpcServlet {

    protected static Log _log = LogFactory.getLog(NodeAccessibilityServlet.class);
     
    /**
     * Filled by init and handed to AmsProcessorFactory when the mapping is built; null until init
     * runs.
     */
    protected List<Object> beans = null;
    /**
     * Read on every request through isAuthenticated, so init must set it before the first call
     * arrives.
     */
    protected IntegratedAuthenticationSrv auth = null;
    
    /**
     * authenticate reports a rejected login by throwing, so any Throwable becomes false after the
     * user name, cause and exception are logged; a normal return means true.
     */
    private boolean isAuthenticated(String pUserName, String pPassword) {
        
        try {
            
            auth.authenticate(pUserName, pPassword);
            return true;
            
        } catch (Throwable e) {
            _log.fatal(pUserName);
            _log.fatal(e.getCause());
            _log.fatal(e);

            return false;
        }
        
    }
    
    @Override
    protected XmlRpcHandlerMapping newXmlRpcHandlerMapping()
            throws XmlRpcException {
        
        // The cast relies on the parent's mapping being the PropertyHandlerMapping produced by
        // newPropertyHandlerMapping below.
        PropertyHandlerMapping mapping = (PropertyHandlerMapping) super.newXmlRpcHandlerMapping();
               
        // checks the HTTP basic credentials of each request
        final AbstractReflectiveHandlerMapping.AuthenticationHandler handler = new AbstractReflectiveHandlerMapping.AuthenticationHandler() {
            
            public boolean isAuthorized(XmlRpcRequest request) {
                XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
                return isAuthenticated(config.getBasicUserName(), config.getBasicPassword());
            }
            
        };
        
        mapping.setAuthenticationHandler(handler);
        // Adds the standard system.* introspection methods to the same mapping, after the
        // authentication handler is in place.
        XmlRpcSystemImpl.addSystemHandler(mapping);
        
        return mapping;
        
    }
    
    @Override
    protected PropertyHandlerMapping newPropertyHandlerMapping(URL url)
            throws IOException, XmlRpcException {
        
        _log.info("newPropertyHandlerMapping "+url);
        PropertyHandlerMapping mapping;
        mapping = super.newPropertyHandlerMapping(url);
        
        // The factory gets the bean list as init filled it, which is why init fills beans before
        // calling super.init.
        AmsProcessorFactory factory = new AmsProcessorFactory(beans);
        mapping.setRequestProcessorFactoryFactory(factory);
        
        // Loads the handler entries from url again with the new factory set, so the processors for
        // those handlers come from AmsProcessorFactory.
        mapping.load(Thread.currentThread().getContextClassLoader(), url);
        return mapping;
        
    }
    
    @Override
    public void init(ServletConfig pConfig) {
        _log.info("Initializing "+this.toString());

        XmlBeanFactory beanFactory = null;
        // Each init starts a fresh list, so a second init does not append duplicate beans.
        beans = new LinkedList<Object>();
        
        try {
            // Each servlet builds its own factory instance from the same classpath file; an
            // exception while loading it is caught and logged.
            beanFactory = new XmlBeanFactory(new ClassPathResource("spring-ams2-core.xml"));
        } catch (Exception e) {
            _log.fatal(e);
        }
        
        auth = (IntegratedAuthenticationSrv) beanFactory.getBean("integratedAuthenticationSrv");
            
        Object bean = null;
        
        //NodeAuthDao
        bean = beanFactory.getBean("nodeAuthDao");
        _log.info(bean);
        beans.add(bean);
        
        //NodeLicenseDao
        bean = beanFactory.getBean("nodeLicenseDao");
        _log.info(bean);
        beans.add(bean);
        
        try {
            // Must come last, because the parent init builds the server and calls the mapping
            // overrides that read beans. The catch is required since this override declares no
            // checked exceptions while the parent init throws ServletException.
            super.init(pConfig);
        } catch (Exception e) {
            _log.fatal(e);
        }
            
    }  
    
}
