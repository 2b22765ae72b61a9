/*
 * Serves XML-RPC handler classes behind HTTP basic authentication, with three beans from a Spring
 * bean factory made available to the handler processors. init loads the Spring file, keeps the
 * authentication service, and fills a list with two DAO beans and a fabric service. Only then does
 * it call the parent init, which builds the mapping through the overrides below.
 * newXmlRpcHandlerMapping attaches a per-request credential check, and newPropertyHandlerMapping
 * makes an AmsProcessorFactory over the bean list create the handler processors.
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

public class RuleExportServlet extends XmlRpcServlet {

    protected static Log _log = LogFactory.getLog(RuleExportServlet.class);
     
    /**
     * Holds nodeAuthDao, nodeLicenseDao and fabricSrv in that order once init has run; null
     * before.
     */
    protected List<Object> beans = null;
    /**
     * Used by isAuthenticated on each call, so it must be set by init before requests arrive.
     */
    protected IntegratedAuthenticationSrv auth = null;
    
    /**
     * Returns true only when authenticate returns normally; any Throwable, checked or not, is
     * logged with the user name and its cause and turned into false.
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
        
        // The cast holds as long as the parent mapping is the PropertyHandlerMapping built by
        // newPropertyHandlerMapping in this class.
        PropertyHandlerMapping mapping = (PropertyHandlerMapping) super.newXmlRpcHandlerMapping();
               
        // checks the HTTP basic credentials of each request
        final AbstractReflectiveHandlerMapping.AuthenticationHandler handler = new AbstractReflectiveHandlerMapping.AuthenticationHandler() {
            
            public boolean isAuthorized(XmlRpcRequest request) {
                // Requests reaching this servlet come over HTTP, so their config carries the
                // basic-auth user name and password read here.
                XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
                return isAuthenticated(config.getBasicUserName(), config.getBasicPassword());
            }
            
        };
        
        mapping.setAuthenticationHandler(handler);
        // Registers the system.* introspection methods on the same mapping that now has the
        // authentication handler.
        XmlRpcSystemImpl.addSystemHandler(mapping);
        
        return mapping;
        
    }
    
    @Override
    protected PropertyHandlerMapping newPropertyHandlerMapping(URL url)
            throws IOException, XmlRpcException {
        
        _log.info("newPropertyHandlerMapping "+url);
        PropertyHandlerMapping mapping;
        mapping = super.newPropertyHandlerMapping(url);
        
        // Built from the bean list as init filled it before super.init, so the three beans are
        // there when processors are created.
        AmsProcessorFactory factory = new AmsProcessorFactory(beans);
        mapping.setRequestProcessorFactoryFactory(factory);
        
        // The handler entries are loaded from url again after the factory is set, so the
        // registered handlers use AmsProcessorFactory.
        mapping.load(Thread.currentThread().getContextClassLoader(), url);
        return mapping;
        
    }
    
    @Override
    public void init(ServletConfig pConfig) {
        _log.info("Initializing "+this.toString());

        XmlBeanFactory beanFactory = null;
        // A new list per init keeps repeated initialisation from doubling the entries.
        beans = new LinkedList<Object>();
        
        try {
            // A separate factory instance per servlet, read from the shared classpath file; a load
            // exception is caught and logged.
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
        
        //FabricSrv
        bean = beanFactory.getBean("fabricSrv");
        _log.info(bean);
        beans.add(bean);
        
        try {
            // Runs after the beans are collected, since the parent init triggers the mapping
            // overrides that use them. The catch exists because this override declares no checked
            // exceptions, while the parent init throws ServletException.
            super.init(pConfig);
        } catch (Exception e) {
            _log.fatal(e);
        }
            
    }  
    
}
