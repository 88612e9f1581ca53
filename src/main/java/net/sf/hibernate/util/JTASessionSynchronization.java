package net.sf.hibernate.util;

import java.sql.SQLException;
import java.util.Map;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

/**
 * Synchronizes the closing of a Hibernate Session and its flush
 * with the completion of the JTA transaction.
 * @see net.sf.hibernate.util.HibernateUtil 
 *
 */
public class JTASessionSynchronization implements Synchronization {
    private Map jtaSessionMap;

    private Transaction tx;

    /**
     * Constructor accepts the current Transaction and 
     * the Map that contains the current Session.
     * This object removes the Session from the Map 
     * when the transaction completes.
     *
     * @param tx the current transaction.
     * @param jtaSessionMap the map of transactions to sessions.
     */
    public JTASessionSynchronization(Transaction tx, Map jtaSessionMap) {
        this.tx = tx;
        // Keeps a reference to HibernateUtil's own map, so the removal above changes the shared
        // map.
        this.jtaSessionMap = jtaSessionMap;
    }

    /**
     * @see Synchronization#afterCompletion(int) 
     */
    public void afterCompletion(int txStatus) {
        // Runs for both commit and rollback, so the next transaction always gets a new Session
        // from HibernateUtil. After a rollback beforeCompletion has not run, so the Session, and
        // with it its connection, is closed here.
        Session sess = (Session) jtaSessionMap.get(tx);
        try {
            if ((sess != null) && (sess.isOpen())) sess.close();
        }
        catch (HibernateException he) {
            he.printStackTrace();
        }
        jtaSessionMap.remove(tx);
    }

    /**
     *
     * @see Synchronization#beforeCompletion()
     */
    public void beforeCompletion() {
        // Flushes while the transaction can still take work. If the flush or the commit fails,
        // the transaction is marked rollback-only so partial changes are not committed. The
        // Session is closed either way.
        closeSession();
    }
    
    /**
     * Flushes and closes the Hibernate Session of the transaction.
     * If the flush or the commit fails, the JTA Transaction is marked rollback-only.
     */    
    protected void closeSession() {
        Session sess = (Session) jtaSessionMap.get(tx);
        if ((sess != null) && (sess.isOpen())) {
            try {
                sess.flush();
                try {
                    if (!HibernateUtil.usingDataSource())
                        sess.connection().commit();
                }
                catch (SQLException sqle) {
                    sqle.printStackTrace();
                    System.out.println("<< unable to commit");
                    throw new HibernateException("unable to commit", sqle);
                }
            }
            catch (HibernateException he) {
                he.printStackTrace();
                try {
                    tx.setRollbackOnly();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finally {
                try {
                    sess.close();
                }
                catch (HibernateException he) {
                    he.printStackTrace();
                }
            }
        }
    }
}
