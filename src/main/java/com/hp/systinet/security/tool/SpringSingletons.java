package com.hp.systinet.security.tool;

import com.hp.systinet.security.keystore.dao.IKeyStoreDao;
import com.hp.systinet.security.keystore.dao.KeyStoreDao;
import com.hp.systinet.security.ssl.spi.SSLCustomizerSPIManager;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Holds references to singleton Spring services.
 */
public class SpringSingletons {

    /**
     * Static holder only. Construction always throws, including through a subclass.
     */
    protected SpringSingletons() {
        throw new UnsupportedOperationException();
    }

    /**
     * If true, {@link #exit(int)} will call {@link System#exit(int)} when the tool is
     * finished. If false, e. g. when the tools are executed inside another process,
     * {@link System#exit(int)} is not called.
     * <p/>
     * This can be set with the system property tool.doSystemExit.
     * <p/>
     * Default value is true.
     */
    public static boolean DO_SYSTEM_EXIT = Boolean
            .valueOf(System.getProperty("tool.doSystemExit", "true"));

    /**
     * If {@link #exit(int)} was used when {@link #DO_SYSTEM_EXIT}
     * is false, this contains the passed code. Default value is -1.
     */
    public static int LAST_EXIT_CODE = -1;

    /**
     * Paths to tools' Spring context files.
     */
    public static final String[] TOOL_SPRING_CONTEXT_FILES = new String[]{
            "classpath*:META-INF/*Context.xml",
            "classpath*:META-INF/local/*Context-local.xml"};

    /**
     * The singleton for Spring context.
     */
    public static AbstractApplicationContext CTX = null;

    /**
     * Initializes Spring context
     */
    public static void bootSpring() {
        // The context is created at most once. Later calls reuse CTX.
        if (CTX == null) {
            CTX = new ClassPathXmlApplicationContext(TOOL_SPRING_CONTEXT_FILES);
        }
    }

    /**
     * Accessor to a bean stored in Spring context.
     * <p/>
     * If the context was not initialized, is initialized here.
     *
     * @return a Dao bean that represents KeyStore
     */
    public static IKeyStoreDao getKeyStoreDao() {
        IKeyStoreDao dao;
        try {
            // A NullPointerException from instance() is taken to mean the context is not booted
            // yet. The context is booted and the lookup retried once.
            dao = KeyStoreDao.instance();
        } catch (NullPointerException e) {
            bootSpring();
            dao = KeyStoreDao.instance();
        }
        return dao;
    }

    /**
     * Tool exit should be performed through this method.
     * <p/>
     * To control if the exit really happens see {@link #DO_SYSTEM_EXIT}.
     * <p/>
     * Last passed statusCode is stored into {@link #LAST_EXIT_CODE}.
     *
     * @param statusCode status code to exit with
     */
    public static void exit(int statusCode) {
        // When DO_SYSTEM_EXIT is false this returns, and the caller keeps running the code after
        // exit(). LAST_EXIT_CODE is only observable in that case, because otherwise the process
        // has already ended.
        if (DO_SYSTEM_EXIT) {
            System.exit(statusCode);
        }
        SpringSingletons.LAST_EXIT_CODE = statusCode;
    }

    /**
     * Accessor to a bean stored in Spring context.
     * <p/>
     * If the context was not initialized, is initialized here.
     *
     * @return SSLCustomizerSPIManager
     */
    public static SSLCustomizerSPIManager getSSLCustomizerSPIManager() {
        SSLCustomizerSPIManager manager;
        try {
            // Same boot-on-NullPointerException-and-retry-once pattern as getKeyStoreDao().
            manager = SSLCustomizerSPIManager.instance();
        } catch (NullPointerException e) {
            bootSpring();
            manager = SSLCustomizerSPIManager.instance();
        }
        return manager;
    }

    /**
     * Holds one open transaction at a time. startTransaction overwrites it. Commit and rollback
     * clear it, so a second commit or rollback does nothing.
     */
    private static TransactionStatus ts;

    public static void startTransaction() {
        bootSpring();
        // Each transaction call boots the context if needed and looks up the "transactionManager"
        // bean.
        PlatformTransactionManager tm = CTX.getBean("transactionManager", PlatformTransactionManager.class);
        ts = tm.getTransaction(new DefaultTransactionDefinition());
    }

    public static void commitTransaction() {
        bootSpring();
        PlatformTransactionManager tm = CTX.getBean("transactionManager", PlatformTransactionManager.class);
        if (ts != null) {
            tm.commit(ts);
            ts = null;
        }
    }

    public static void rollbackTransaction() {
        bootSpring();
        PlatformTransactionManager tm = CTX.getBean("transactionManager", PlatformTransactionManager.class);
        if (ts != null) {
            tm.rollback(ts);
            ts = null;
        }
    }
}
