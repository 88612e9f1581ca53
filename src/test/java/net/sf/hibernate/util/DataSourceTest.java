/*
 * Tests HibernateUtil when it takes its connections from a JTA-managed DataSource. Class setup
 * starts Bitronix with a pool over an in-memory HSQLDB database. Each test then begins, commits or
 * rolls back transactions through tm, and asserts which Sessions HibernateUtil hands out and what
 * reached the database. Class teardown closes the pool and shuts the transaction manager down.
 */
package net.sf.hibernate.util;

import static org.junit.Assert.*;

import javax.naming.Context;
import javax.transaction.TransactionManager;

import net.sf.hibernate.ObjectNotFoundException;
import net.sf.hibernate.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.jndi.BitronixInitialContextFactory;
import bitronix.tm.resource.jdbc.PoolingDataSource;
import bitronix.tm.resource.jdbc.lrc.LrcXADataSource;
import demo.Item;

/**
 * DataSource mode, in a JVM of its own. Bitronix stands in for the application server: its JNDI
 * context serves the TransactionManager under java:/TransactionManager and the DataSource
 * jdbc/test over HSQLDB. Both System properties are set before HibernateUtil loads.
 */
public class DataSourceTest {

    private static TransactionManager tm;
    private static PoolingDataSource ds;

    @BeforeClass
    public static void startTransactionManager() {
        bitronix.tm.Configuration conf = TransactionManagerServices.getConfiguration();
        conf.setServerId("hibernate-util-test");
        // The null journal keeps no transaction log on disk, so test runs leave no files behind.
        conf.setJournal("null");
        conf.setJndiUserTransactionName("java:/TransactionManager");
        ds = new PoolingDataSource();
        ds.setUniqueName("jdbc/test");
        ds.setClassName(LrcXADataSource.class.getName());
        // Five connections and a one-second wait make the loop in
        // failedCallsAndRollbacksGiveTheirConnectionBack fail on its sixth pass if every earlier
        // pass kept a connection.
        ds.setMaxPoolSize(5);
        ds.setAcquisitionTimeout(1);
        // Lets pooled connections be used outside a JTA transaction, as the HibernateUtil.load
        // call made before tm.begin in the second test needs.
        ds.setAllowLocalTransactions(true);
        ds.getDriverProperties().setProperty("driverClassName", "org.hsqldb.jdbcDriver");
        ds.getDriverProperties().setProperty("url", "jdbc:hsqldb:mem:jta");
        ds.getDriverProperties().setProperty("user", "sa");
        ds.getDriverProperties().setProperty("password", "");
        ds.init();
        tm = TransactionManagerServices.getTransactionManager();
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, BitronixInitialContextFactory.class.getName());
        System.setProperty("hibernate.connection.datasource", "jdbc/test");
    }

    @AfterClass
    public static void stopTransactionManager() {
        ds.close();
        TransactionManagerServices.getTransactionManager().shutdown();
    }

    @Test
    public void oneSessionPerTransaction() throws Exception {
        assertTrue(HibernateUtil.usingDataSource());
        assertFalse(HibernateUtil.isInTransaction());
        // Outside a transaction this mode refuses to hand out a Session.
        try {
            HibernateUtil.getSession();
            fail("no transaction");
        }
        catch (RuntimeException expected) {
        }

        tm.begin();
        assertTrue(HibernateUtil.isInTransaction());
        Session s = HibernateUtil.getSession();
        assertSame(s, HibernateUtil.getSession());
        Item item = new Item("committed");
        // The name changes after save, so reading "flushed" back in the next transaction shows
        // that commit flushed the Session before closing it.
        s.save(item);
        item.setName("flushed");
        tm.commit();
        assertFalse(s.isOpen());

        tm.begin();
        Session next = HibernateUtil.getSession();
        assertNotSame(s, next);
        assertEquals("flushed", ((Item) next.load(Item.class, item.getId())).getName());
        // This row is rolled back, so the query in the third transaction must not find it.
        next.save(new Item("rolled back"));
        tm.rollback();

        tm.begin();
        // A Session closed inside the transaction is replaced.
        HibernateUtil.closeSession(HibernateUtil.getSession());
        assertEquals(0, HibernateUtil.getSession().find("from demo.Item i where i.name = 'rolled back'").size());
        tm.commit();
    }

    @Test
    public void failedCallsAndRollbacksGiveTheirConnectionBack() throws Exception {
        // The pool has five connections and waits one second for a free one.
        for (int i = 0; i < 6; i++) {
            // Each pass makes one call that fails outside any transaction and runs one transaction
            // that rolls back, and both must free their connection.
            try {
                HibernateUtil.load(Item.class, new Long(-1));
                fail("no such item");
            }
            catch (ObjectNotFoundException expected) {
            }
            tm.begin();
            HibernateUtil.getSession().find("from demo.Item");
            tm.rollback();
        }
    }
}
