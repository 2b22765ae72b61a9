package nl.zendatix.common.util.spring;

import nl.zendatix.common.util.Register;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringContextLoader {

    protected static Log _log = LogFactory.getLog(SpringContextLoader.class);
    
    /** this is how the ams lat registry resources are spawned */
    public static final String DEFAULT_CTX_FILE = "/spring-servlet.xml";

    private ApplicationContext _ctx;

    /** for bean inheritance */
    public SpringContextLoader() {
    }

    /**
     * Create a new instance for given context xml file.
     *
     * @param ctxFilePath  xml
     */
    public SpringContextLoader(String ctxFilePath) {
        init(ctxFilePath);
    }

    /**
     * Create a new instance for given context xml file.
     *
     * @param ctxFilePaths  array of xml
     */
    public SpringContextLoader(String[] ctxFilePaths) {
        init(ctxFilePaths);
    }

    /**
     * Init the spring-context for default context file the tomcat servlet refers to.
     *
     * @see    #DEFAULT_CTX_FILE
     */
    public void init() {
        init(DEFAULT_CTX_FILE);
    }

    /**
     * Init the spring-context for the given spring context xml.
     *
     * @param ctxFilePath  path to context
     *
     * @see    #init
     */
    public void init(String ctxFilePath) {
        // init with single path
        String[] paths = Register.toArray(ctxFilePath);

        init(paths);
    }

    /**
     * This init is really lazy, that is load context only if needed and don't do it reload.
     * Make sure you release the context if you like to reload it.
     *
     * @param ctxFilePaths  the xmls
     *
     * @see    #clear
     */
    public void init(String[] ctxFilePaths) {
        if (_ctx == null) {
            _ctx             = new ClassPathXmlApplicationContext(ctxFilePaths);
        }
    }

    /**
     * Check for init call.
     *
     * @return  true if initialized
     */
    public boolean isInitialized() {
        return _ctx != null;
    }

    /**
     * Good manners.
     */
    public void clear() {
        // eventually ctx should be closed prior to this
        _ctx = null;
    }

    /**
     * Get bean by name.
     *
     * @param id  the name of the bean
     *
     * @see    #getAppContext
     *
     * @return  the found bean
     *
     * @throws  NullPointerException if not inited
     */
    public Object getBean(String id) {
        //-- complain if not inited
        if (_ctx == null) {
            throw new NullPointerException("app-context not initialized yet, call #init(?) first!");
        }

        return _ctx.getBean(id);
    }

    /**
     * Get application context for direct access.
     * Use this if you like to inspect the full currently loaded spring-context
     * defined by init.
     *
     * @return  the context
     *
     * @see    #init
     */
    public ApplicationContext getAppContext() {
        return _ctx;
    }

}
