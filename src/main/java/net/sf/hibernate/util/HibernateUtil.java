package net.sf.hibernate.util;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;
import net.sf.hibernate.dialect.Dialect;
import net.sf.hibernate.mapping.PersistentClass;
import net.sf.hibernate.tool.hbm2ddl.DatabaseMetadata;
import net.sf.hibernate.type.Type;

/**
 * The Hibernate Util class is a wrapper around the Hibernate functionality.
 * It also eliminates the need to have a new Connection config object anywhere
 * else in the application. It helps with two things. The first is that it will
 * make sure your tables are created if they don't exist. The second is that
 * you will not have to configure Hibernate with each class you create as long
 * as the name is listed in the properties file. It will optionally invoke a
 * data loader method from somewhere else in the application.
 *
 * The configuration is read from a property file called <b>hibernate_util.properties </b>.
 *
 * It will run in * User Transaction Mode* when the properties are set to use a DataSource,
 * <b>it uses a map of JTA Transactions to Hibernate Sessions to ensure that each
 * transaction has only one session; otherwise a thread local session is used.
 *
 * <p>
 * <b>METHODS</b>
 * </p>
 *
 * <ol>
 * <li>A utility method to get the hibernate Session</li>
 * <li>A utility method to get a unique hibernate Session</li>
 * <li>A utility method to close hibernate Session</li>
 * <li>configureHibernateForClass</li>
 * <li>configureHibernateForClasses</li>
 * <li>contains</li>
 * <li>delete(Object)</li>
 * <li>delete(String)</li>
 * <li>delete(String, Object, Type)</li>
 * <li>delete(String, Object[], Type[])</li>
 * <li>evict(Object)</li>
 * <li>find(String)</li>
 * <li>find(String, Object, Type)</li>
 * <li>find(String, Object[], Type[])</li>
 * <li>isConnected</li>
 * <li>isDirty</li>
 * <li>iterate(String)</li>
 * <li>iterate(String, Object, Type)</li>
 * <li>iterate(String, Object[], Type[])</li>
 * <li>load(Object, Serializable)</li>
 * <li>load(Class, Serializable)</li>
 * <li>load(Class, Serializable, LockMode)</li>
 * <li>refresh(Object)</li>
 * <li>refresh(Object, LockMode)</li>
 * <li>save(Object)</li>
 * <li>save(Object, Serializable)</li>
 * <li>saveOrUpdate(Object)</li>
 * <li>trunc(String, int)</li>
 * <li>update(Object)</li>
 * <li>update(Object, Serializable)</li>
 * <li>usingDataSource</li>
 * <li>setCreateTables</li>
 * </ol>
 */

public class HibernateUtil {


    /* The main SessionFactory is static */
    private static SessionFactory sessions;
    private static Configuration config;

    /** a map of JTA Transactions to a corresponding Hibernate session */
    private static Map jtaSessionMap = Collections.synchronizedMap(new HashMap());
    /** a ThreadLocal to store the non-JTA Hibernate Session */
    private static ThreadLocal threadSession = new ThreadLocal();

    private static String JTA_TRANSACTION_MANAGER = "java:/TransactionManager";


    /**
     * On by default. create_tables=false in the properties file turns it off during init.
     */
    private static boolean createTables = true;
    private static String dataLoaderClass;
    private static String dataLoaderMethod;
    private static Class[] coreClasses;


    /* STATIC INITIALIZER */
    static {
        // init() must run before the Configuration is built, because it fills coreClasses,
        // createTables, the JNDI name and the loader names that the steps below read. Any
        // Throwable in this block is only printed, so the class still loads, but sessions may be
        // left null.
        init();
        try {
            config = new Configuration();
            configureHibernateForClasses(coreClasses);
            // Runs only after the factory is built and the schema updated, so the loader can write
            // to existing tables.
            invokeDataLoader();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /**
     * This is a convenience method which will return the current Session, use as such:
     * <pre>
     * Session s = null;
     * try {
     *   s = getSession();
     *   ...
     * }
     * finally {
     *   if (s != null) closeSession(s);
     * }
     * </pre>
     */
    public static Session getSession() throws HibernateException {
        // With a DataSource there is one Session per JTA Transaction. Otherwise there is one
        // Session per thread, which stays open until finalizeSession. A closed one is replaced.
        if (usingDataSource()) {
            try {
                TransactionManager tm = getTransactionManager();
                Transaction tx = tm.getTransaction();
                if (tx == null) {
                    // Sessions are keyed by Transaction, so without an active one there is nothing
                    // to share under. The catch below wraps this in a RuntimeException.
                    throw new IllegalStateException("Unable to create JTAHibernateSession, Transaction is not available. ");
                }
                Session hsession = (Session) jtaSessionMap.get(tx);
                if ((hsession != null) && (hsession.isOpen())) return hsession;
                // The Session goes into the map before the synchronization is registered, because
                // that object reads the Session back from the map when the transaction completes.
                Session newSession = sessions.openSession();
                jtaSessionMap.put(tx, newSession);
                // After completion this entry is removed again. Without the registration, the
                // Transaction and its Session would stay in the map.
                tx.registerSynchronization(new JTASessionSynchronization(tx, jtaSessionMap));
                return newSession;
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a missing TransactionManager in JNDI, reaches the caller
                // as an unchecked exception, not a HibernateException.
                throw new RuntimeException("Unable to create JTAHibernateSession. See nested exception.", e);
            }
        } else {
            Session sess = (Session) threadSession.get();
            if ((sess == null) || (!sess.isOpen())) {
                sess = sessions.openSession();
                threadSession.set(sess);
            }
            return sess;
        }
    }

    /**
     * This is a convenience method which will return a new Session, use as such:
     * <pre>
     * Session s = null;
     * try {
     *   s = getUniqueSession();
     *   ...
     * }
     * finally {
     *   if (s != null) closeSession(s);
     * }
     * </pre>
     */
    public static Session getUniqueSession() throws HibernateException {
        // Always a new Session that is neither mapped nor thread-bound. The caller owns it and
        // must pass it to closeSession. Every convenience method below uses one such Session per
        // call.
        return sessions.openSession();
    }

    /**
     * A convenience method to clear the Session
     * The session must be flushed to permanently remove objects from the database.
     */
    public static void clear() throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.clear();
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    /**
     * A convenience method to close a Session
     */
    public static void closeSession(Session session) throws HibernateException {
        // A null or already closed Session is ignored, so a second call does nothing. Order
        // matters: flush sends pending SQL, then the JDBC connection is committed (only without a
        // DataSource, where JTA commits instead), then the Session is closed. A failed commit is
        // only logged and the Session is still closed. A failed flush is not committed: the
        // Session is closed by closeFailedSession before the exception is passed on.
        if ((session != null) && (session.isOpen())) {
            try {
                session.flush();
            }
            catch (HibernateException he) {
                closeFailedSession(session);
                throw he;
            }
            try {
                if (!usingDataSource())
                    session.connection().commit();
            }
            catch (SQLException sqle) {
                sqle.printStackTrace();
                System.out.println("<< unable to commit");
            }
            session.close();
        }

    }

    /**
     * Imports a single Class into the mapping.
     */
    public static void configureHibernateForClass(Class cls) throws HibernateException {
        configureHibernateForClasses(new Class[]{cls});
    }

    /**
     * Imports an Array of Classes into the mapping and rebuilds the
     * SessionFactory if the mapping changed.
     */
    public static void configureHibernateForClasses(Class[] cls) throws HibernateException {
        // The SessionFactory is rebuilt only when addClassesToConfig reports a new or changed
        // mapping.
        if (addClassesToConfig(cls)) {
            closeExistingSessions();
            if (sessions != null) sessions.close();
            sessions = config.buildSessionFactory();
            if (createTables) {
                // Runs against the new factory so tables exist for the classes just added. It is
                // skipped when create_tables=false or setCreateTables(false) was used.
                updateSchema();
            }
        }
    }

    /**
     * A convenience method which returns true or false to indicate
     * if this Object is persisted and associated with the table
     * */
    public static boolean contains(Object obj) throws HibernateException {
        boolean retVal = false;
        Session sess = getUniqueSession();
        try {
            if (sess != null) retVal = sess.contains(obj);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    /**
     * A convenience method which deletes an Object
     */
    public static void delete(Object obj) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.delete(obj);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    public static void delete(String query) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.delete(query);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    public static void delete(String query, Object[] values, Type[] types)
            throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.delete(query, values, types);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    public static void delete(String query, Object value, Type type)
            throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.delete(query, value, type);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    public static void evict(Object object) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.evict(object);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    /**
     * A convenience method to finalize the Session
     */
    public static void finalizeSession() throws HibernateException {
        // Forgets the thread's Session so the next getSession opens a new one. In DataSource mode
        // this does nothing, since those Sessions end with their transaction.
        if (!usingDataSource()) {
            Session sess = (Session) threadSession.get();
            closeSession(sess);
            threadSession.set(null);
        }
    }

    public static List find(String query) throws HibernateException {
        Session sess = getUniqueSession();
        List retVal = null;
        try {
            if (sess != null) retVal = sess.find(query);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static List find(java.lang.String query, java.lang.Object value, net.sf.hibernate.type.Type type)
            throws HibernateException {
        Session sess = getUniqueSession();
        List retVal = null;
        try {
            if (sess != null) retVal = sess.find(query, value, type);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static List find(java.lang.String query, java.lang.Object[] values, net.sf.hibernate.type.Type[] types)
            throws HibernateException {
        Session sess = getUniqueSession();
        List retVal = null;
        try {
            if (sess != null) retVal = sess.find(query, values, types);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static List findAll(Class cls) throws HibernateException {
        Session sess = getUniqueSession();
        List retVal = null;
        // For example, a class a.b.Order gives "from a.b.Order as objs", which selects every
        // stored instance.
        String query = "from " + cls.getName() + " as objs";
        try {
            if (sess != null) retVal = sess.find(query);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static boolean isConnected() throws HibernateException {
        boolean retVal = false;
        Session sess = getUniqueSession();
        try {
            if (sess != null) retVal = sess.isConnected();
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static boolean isDirty() throws HibernateException {
        boolean retVal = false;
        Session sess = getUniqueSession();
        try {
            if (sess != null) retVal = sess.isDirty();
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static boolean isOpen() throws HibernateException {
        boolean retVal = false;
        Session sess = getUniqueSession();
        try {
            if (sess != null) retVal = sess.isOpen();
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static java.util.Iterator iterate(String query) throws HibernateException {
        Session sess = getUniqueSession();
        Iterator retVal = null;
        // Session.iterate reads its ResultSet while it is walked, after the Session is closed
        // below, so the results are read into a List first.
        try {
            if (sess != null) retVal = sess.find(query).iterator();
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static java.util.Iterator iterate(java.lang.String query, java.lang.Object[] values, net.sf.hibernate.type.Type[] types)
            throws HibernateException {
        Session sess = getUniqueSession();
        Iterator retVal = null;
        try {
            if (sess != null) retVal = sess.find(query, values, types).iterator();
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static java.util.Iterator iterate(java.lang.String query, java.lang.Object value, net.sf.hibernate.type.Type type)
            throws HibernateException {
        Session sess = getUniqueSession();
        Iterator retVal = null;
        try {
            if (sess != null) retVal = sess.find(query, value, type).iterator();
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static void load(java.lang.Object obj, java.io.Serializable pkId) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.load(obj, pkId);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    public static java.lang.Object load(java.lang.Class cls, java.io.Serializable pkId) throws HibernateException {
        Session sess = getUniqueSession();
        Object retVal = null;
        try {
            if (sess != null) retVal = sess.load(cls, pkId);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static java.lang.Object load(Class cls, Serializable pkId, LockMode lockMode) throws HibernateException {
        Session sess = getUniqueSession();
        Object retVal = null;
        try {
            if (sess != null) retVal = sess.load(cls, pkId, lockMode);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static void refresh(Object obj) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.refresh(obj);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    public static void refresh(Object obj, LockMode lockMode) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.refresh(obj, lockMode);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    public static Serializable save(Object obj) throws HibernateException {
        Session sess = getUniqueSession();
        Serializable retVal = null;
        try {
            if (sess != null) retVal = sess.save(obj);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
        return retVal;
    }

    public static void save(Object obj, Serializable id) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.save(obj, id);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    public static void saveOrUpdate(Object obj) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.saveOrUpdate(obj);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    /**
     * Truncates a String.
     * A convenience method used to truncate a string if it is longer than the given length.
     */
    public static String trunc(String value, int length) {

        // Check for null
        if (value == null) return null;

        // For example, trunc("abcdef", 3) gives "abc" and trunc("ab", 3) returns "ab" unchanged. A
        // negative length with a non-empty value makes substring throw.
        if (value.length() > length)
            return value.substring(0, length);
        else
            return value;

    }

    public static void update(Object obj) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.update(obj);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    public static void update(Object obj, Serializable id) throws HibernateException {
        Session sess = getUniqueSession();
        try {
            if (sess != null) sess.update(obj, id);
            closeSession(sess);
        }
        finally {
            closeFailedSession(sess);
        }
    }

    /**
     * A utility method to see if the configuration is set for a DataSource or a direct JDBC connection.
     */
    public static boolean usingDataSource() {
        // Read fresh on every call, so a replaced config is seen at once. A blank or
        // whitespace-only value counts as no DataSource.
        String prop = config.getProperty("hibernate.connection.datasource");
        return (prop != null && !prop.trim().equals(""));
    }

    /**
     * A utility method to set up the schema creation during init.
     */
    public static void setCreateTables(boolean create) {
        // The static initializer has already run by the time this can be called, so the setting
        // only affects later configureHibernateForClasses calls.
        createTables = create;
    }

    /**
     * A failed JNDI lookup is reported as not in a transaction rather than thrown. Without a
     * DataSource this is always false.
     */
    public static boolean isInTransaction() {
        if (usingDataSource()) {
            try {
                TransactionManager tm = getTransactionManager();
                Transaction tx = tm.getTransaction();
                return tx != null;
            }
            catch (Exception e) {
                System.out.println("<< HibernateUtil: unable to resolve transaction manager");
                return false;
            }
        } else {
            return false;
        }
    }

    private static TransactionManager getTransactionManager() throws NamingException {
        // Uses a new InitialContext per call. The name defaults to java:/TransactionManager and
        // can be overridden by jta_transaction_manager.
        Context ctx = new InitialContext();
        return (TransactionManager) ctx.lookup(JTA_TRANSACTION_MANAGER);
    }

    /**
     * Does the actual mapping configuration work.
     */
    private static boolean addClassesToConfig(Class[] cls) throws HibernateException {
        // Returns true only when none of the given classes was mapped before, or when a mapping
        // changed. An empty array counts as none mapped, so it also causes a rebuild.
        boolean globalConfigured = false;
        boolean classChanged = false;
        for (int i = 0; i < cls.length; i++) {
            boolean configured = false;
            Iterator it = config.getClassMappings();
            while (it.hasNext()) {
                PersistentClass pct = (PersistentClass) it.next();
                if (pct.getName().equals(cls[i].getName())) {
                    configured = true;
                    globalConfigured = true;
                    if (!pct.getMappedClass().equals(cls[i])) {
                        pct.setClassPersisterClass(cls[i]);
                        classChanged = true;
                    }
                    break;
                }
            }
            if (!configured) {
                try {
                    config.addClass(cls[i]);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        }
        if (classChanged) {
            // Re-adds every mapped class by name into a fresh Configuration. Each one must load
            // through Class.forName. If one does not, a RuntimeException ends the rebuild and
            // config keeps its old value.
            Configuration newConfig = new Configuration();
            Iterator it = config.getClassMappings();
            while (it.hasNext()) {
                PersistentClass clz = (PersistentClass) it.next();
                try {
                    newConfig.addClass(Class.forName(clz.getName()));
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    throw new RuntimeException("Class " + clz.getName() + " not available!");
                }
            }
            config = newConfig;
        }
        return !globalConfigured || classChanged;
    }

    /**
     * Closes a Session whose work failed, without flushing it. Without a DataSource its connection
     * is rolled back first, since the pool hands it on and the next commit would take the partial
     * work. A null or closed Session is ignored, so this does nothing after closeSession.
     */
    private static void closeFailedSession(Session session) throws HibernateException {
        if ((session != null) && (session.isOpen())) {
            try {
                if (!usingDataSource())
                    session.connection().rollback();
            }
            catch (SQLException sqle) {
                sqle.printStackTrace();
            }
            session.close();
        }
    }

    private static void refreshAndClose(Object obj, Session session) throws HibernateException {
        try {
            session.refresh(obj);
        }
        catch (Exception e) {
            System.err.println("<< HibernateUtil: unable to reset the object");
            e.printStackTrace();
        }
        finally {
            if ((session != null) && (session.isOpen())) {
                if (!usingDataSource()) {
                    try {
                        session.connection().commit();
                    } catch (SQLException sqle) {
                        sqle.printStackTrace();
                        System.err.println("<< unable to commit");
                    }
                }
                session.close();
            }
        }

    }

    /**
     * Uses its own Session from the new factory. Each statement runs on its own, so one failure is
     * logged and the rest still run.
     */
    private static void updateSchema() {
        Connection conn = null;
        DatabaseMetadata meta = null;
        Dialect dialect = null;
        Session session = null;
        try {
            session = sessions.openSession();
            conn = session.connection();
            dialect = Dialect.getDialect(config.getProperties());
            meta = new DatabaseMetadata(conn, dialect);
            if ((conn != null) && (meta != null) && (dialect != null)) {
                // Compares the mapping with the live database metadata and returns statements only
                // for the differences.
                String[] updateSQL = config.generateSchemaUpdateScript(dialect, meta);
                for (int i = 0; i < updateSQL.length; i++) {
                    Statement stmt = null;
                    try {
                        stmt = conn.createStatement();
                        stmt.executeUpdate(updateSQL[i]);
                    }
                    catch (Throwable exp) {
                        exp.printStackTrace();
                        System.err.println("<< exception executing: " + updateSQL[i]);
                    }
                    finally {
                        try {
                            if (stmt != null) stmt.close();
                            stmt = null;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.err.println("<< could not get a connection");
        }
        finally {
            try {
                // closeSession flushes and, without a DataSource, commits, which is where the DDL
                // above gets committed. Closing the Session hands its connection back, so conn is
                // not closed here.
                closeSession(session);
            }
            catch (HibernateException he) {
                he.printStackTrace();
            }
        }

    }

    /**
     * Initialize an array of mapped Class names and grab the Class References.
     */
    private static void init() {
        try {
            Properties props = new Properties();
            InputStream propsStream = null;
            try {
                // Lookup order is /WEB-INF/hibernate_util.properties, then the classpath root,
                // then this class's package. If none is found, props.load fails and the empty
                // catch leaves props empty. That means no classes, table creation on, the default
                // JNDI name and no loader.
                propsStream = HibernateUtil.class.getResourceAsStream("/WEB-INF/hibernate_util.properties");
                if (null == propsStream) {
                    propsStream = HibernateUtil.class.getResourceAsStream("/hibernate_util.properties");
                    if (null == propsStream) {
                        propsStream = HibernateUtil.class.getResourceAsStream("hibernate_util.properties");
                    }
                }
                props.load(propsStream);
                propsStream.close();
            }
            catch (Throwable t) {

            }
            ArrayList classes = new ArrayList();
            String clz;
            // Classes are read as class_1, class_2, and so on, stopping at the first missing
            // number. With class_1 and class_3 but no class_2, only class_1 is read. A name that
            // cannot be resolved is logged and skipped without stopping the scan.
            int i = 1;
            clz = props.getProperty("class_" + i);
            while (clz != null) {
                try {
                    classes.add(Class.forName(clz));
                } catch (Exception e) {
                    System.err.println("<< unable to resolve class for name: " + clz);
                }
                i++;
                clz = props.getProperty("class_" + i);
            }

            coreClasses = new Class[classes.size()];
            coreClasses = (Class[]) classes.toArray(coreClasses);
            String createTableStr = props.getProperty("create_tables");
            // Only the word "false", in any case and with surrounding spaces ignored, turns table
            // creation off. Any other value keeps it on.
            if (createTableStr != null && createTableStr.trim().equalsIgnoreCase("false")) {
                createTables = false;
            }

            String transactionManager = props.getProperty("jta_transaction_manager");
            if (transactionManager != null && !transactionManager.trim().equals("")) {
                // A blank value keeps the default JNDI name.
                JTA_TRANSACTION_MANAGER = transactionManager;
            }

            dataLoaderClass = props.getProperty("data_loader_class");
            dataLoaderMethod = props.getProperty("data_loader_method");

        }
        catch (Throwable t) {
            System.err.println("HibernateUtil init error: " + t);
            t.printStackTrace();
        }
    }

    private static void invokeDataLoader() {
        // Both names must be non-blank. The method must be public with no parameters, and the
        // class needs a public no-arg constructor, since the method is called on a fresh instance.
        // Failures are logged, not thrown.
        if (dataLoaderClass != null && !dataLoaderClass.trim().equals("") && dataLoaderMethod != null && !dataLoaderMethod.trim().equals("")) {
            try {
                Class clazz = Class.forName(dataLoaderClass);
                if (clazz != null) {
                    Method method = clazz.getMethod(dataLoaderMethod);
                    if (method != null) {
                        method.invoke(clazz.newInstance(), null);
                    }
                }
            } catch (Exception e) {
                System.err.println("<< there was a problem invoking the dataloader from the hibernateUtil");
                e.printStackTrace();
            }
        }
    }

    /**
     * Sessions opened from the old factory are closed before it is replaced. In DataSource mode
     * every mapped Session is flushed and closed, including those of running transactions, and the
     * map is emptied. Otherwise only the calling thread's Session is closed.
     */
    private static void closeExistingSessions() throws HibernateException {
        if (usingDataSource()) {
            Iterator it = jtaSessionMap.values().iterator();
            while (it.hasNext()) {
                Session hsession = (Session) it.next();
                closeSession(hsession);
                it.remove();
            }
            jtaSessionMap.clear();
        } else {
            finalizeSession();
        }
    }
}
