/*
 * Serves XML-RPC handler classes behind HTTP basic authentication, giving their processors six
 * beans from a Spring bean factory. init reads the Spring file from the classpath and keeps the
 * authentication service. It then collects licence, rule, node-auth, fabric, principal and cached
 * rule-evaluation beans into a list before calling the parent init. The parent init builds the
 * handler mapping through newXmlRpcHandlerMapping and newPropertyHandlerMapping. The first
 * attaches a credential check run on every request, and the second makes an AmsProcessorFactory
 * over the bean list create the handler processors.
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

public class RuleImportServlet extends XmlRpcServlet {

    protected static Log _log = LogFactory.getLog(RuleImportServlet.class);
     
    /**
     * Filled by init in a fixed order of six beans and given to AmsProcessorFactory; null until
     * init runs.
     */
    protected List<Object> beans = null;
    /**
     * Consulted per request through isAuthenticated, so it must be set before the first call.
     */
    protected IntegratedAuthenticationSrv auth = null;
    
    /**
     * A login counts as valid only if authenticate returns without throwing; any Throwable is
     * logged with the user name and cause, and the method returns false.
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
        
        // The cast depends on the parent returning the PropertyHandlerMapping created by
        // newPropertyHandlerMapping in this class.
        PropertyHandlerMapping mapping = (PropertyHandlerMapping) super.newXmlRpcHandlerMapping();
               
        // checks the HTTP basic credentials of each request
        final AbstractReflectiveHandlerMapping.AuthenticationHandler handler = new AbstractReflectiveHandlerMapping.AuthenticationHandler() {
            
            public boolean isAuthorized(XmlRpcRequest request) {
                // Over HTTP the request config is an XmlRpcHttpRequestConfig, which carries the
                // basic-auth user name and password passed on here.
                XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
                return isAuthenticated(config.getBasicUserName(), config.getBasicPassword());
            }
            
        };
        
        mapping.setAuthenticationHandler(handler);
        // Adds the system.* introspection methods to the mapping that now holds the authentication
        // handler.
        XmlRpcSystemImpl.addSystemHandler(mapping);
        
        return mapping;
        
    }
    
    @Override
    protected PropertyHandlerMapping newPropertyHandlerMapping(URL url)
            throws IOException, XmlRpcException {
        
        _log.info("newPropertyHandlerMapping "+url);
        PropertyHandlerMapping mapping;
        mapping = super.newPropertyHandlerMapping(url);
        
        // Uses the bean list that init filled before calling super.init, so all six beans are
        // present when processors are made.
        AmsProcessorFactory factory = new AmsProcessorFactory(beans);
        mapping.setRequestProcessorFactoryFactory(factory);
        
        // Loads the handler entries from url again with the factory set, so the handlers listed
        // there get processors from AmsProcessorFactory.
        mapping.load(Thread.currentThread().getContextClassLoader(), url);
        return mapping;
        
    }
    
    @Override
    public void init(ServletConfig pConfig) {
        _log.info("Initializing "+this.toString());

        XmlBeanFactory beanFactory = null;
        // Creating the list anew on each init prevents duplicate entries if init runs twice.
        beans = new LinkedList<Object>();
        
        try {
            // Each servlet loads its own factory instance from the same classpath file; exceptions
            // while loading are caught and logged.
            beanFactory = new XmlBeanFactory(new ClassPathResource("spring-ams2-core.xml"));
        } catch (Exception e) {
            _log.fatal(e);
        }
        
        auth = (IntegratedAuthenticationSrv) beanFactory.getBean("integratedAuthenticationSrv");
            
        // Each bean below is fetched by name, logged, and appended, so the list order is
        // licenseSrv, ruleDao, nodeAuthDao, fabricSrv, principalSrv, cachedRuleEvalSrv.
        Object bean = null;
        
        //LicenseSrv
        bean = beanFactory.getBean("licenseSrv");
        _log.info(bean);
        beans.add(bean);
        
        //RuleDao
        bean = beanFactory.getBean("ruleDao");
        _log.info(bean);
        beans.add(bean);
        
        //NodeAuthDao
        bean = beanFactory.getBean("nodeAuthDao");
        _log.info(bean);
        beans.add(bean);
        
        //FabricSrv
        bean = beanFactory.getBean("fabricSrv");
        _log.info(bean);
        beans.add(bean);
        
        //PrincipalSrv
        bean = beanFactory.getBean("principalSrv");
        _log.info(bean);
        beans.add(bean);
        
        //CachedRuleEvalSrv
        bean = beanFactory.getBean("cachedRuleEvalSrv");
        _log.info(bean);
        beans.add(bean);
            
        try {
            // Must follow the bean collection, because the parent init calls the mapping overrides
            // that read beans. The catch is needed because this override declares no checked
            // exceptions while the parent init throws ServletException.
            super.init(pConfig);
        } catch (Exception e) {
            _log.fatal(e);
        }
            
    }  
    
}
