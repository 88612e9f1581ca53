/*
 * Tests HibernateUtil in thread Session mode: one Session per thread from getSession until
 * finalizeSession, separate Sessions from getUniqueSession, remapping at run time, and the
 * one-call helpers that save, load, query and delete. The tests share one database and one
 * mapping, so row counts use name filters or lower bounds. A test that changes a start-up setting
 * puts it back in a finally block.
 */
package net.sf.hibernate.util;

import static org.junit.Assert.*;

import java.util.Iterator;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.JDBCException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.ObjectNotFoundException;
import net.sf.hibernate.Session;
import net.sf.hibernate.type.Type;

import org.junit.Test;

import demo.Example;
import demo.Item;
import demo.Tag;

/**
 * Thread Session mode, with the classpath root's hibernate_util.properties: demo.Item mapped and
 * demo.Example's data loader.
 */
public class HibernateUtilTest {

    @Test
    public void startUpCreatesTheTableAndRunsTheDataLoader() throws Exception {
        // Exactly one row shows that the data loader ran once, after its table existed.
        assertEquals(1, HibernateUtil.find("from demo.Item i where i.name = ?", Example.LOADED, Hibernate.STRING).size());
    }

    @Test
    public void threadSessionLastsUntilFinalizeSession() throws Exception {
        Session s = HibernateUtil.getSession();
        assertSame(s, HibernateUtil.getSession());
        Item item = new Item("thread");
        s.save(item);
        item.setName("flushed");
        // Flushes and closes the thread's Session, so the later load sees "flushed" rather than
        // "thread".
        HibernateUtil.finalizeSession();
        assertFalse(s.isOpen());
        Session next = HibernateUtil.getSession();
        assertNotSame(s, next);
        assertEquals("flushed", ((Item) next.load(Item.class, item.getId())).getName());
        // A Session closed by closeSession is replaced too.
        HibernateUtil.closeSession(next);
        assertTrue(HibernateUtil.getSession().isOpen());
        HibernateUtil.finalizeSession();
    }

    @Test
    public void uniqueSessionsAndCloseSession() throws Exception {
        // Each call opens a new Session, apart from the thread's own.
        Session s = HibernateUtil.getUniqueSession();
        Session other = HibernateUtil.getUniqueSession();
        assertNotSame(s, other);
        assertNotSame(s, HibernateUtil.getSession());
        Item item = new Item("unique");
        s.save(item);
        item.setName("closed");
        // closeSession flushes before closing, so the other Session loads the renamed item.
        HibernateUtil.closeSession(s);
        assertFalse(s.isOpen());
        assertEquals("closed", ((Item) other.load(Item.class, item.getId())).getName());
        HibernateUtil.closeSession(other);
        // Closed and null Sessions are ignored.
        HibernateUtil.closeSession(s);
        HibernateUtil.closeSession(null);
        // A failed flush still closes the Session.
        Item ghost = new Item("no row");
        ghost.setId(new Long(-1));
        Session failing = HibernateUtil.getUniqueSession();
        // No row has id -1, so the update only fails when it is flushed inside closeSession.
        failing.update(ghost);
        try {
            HibernateUtil.closeSession(failing);
            fail("no such row");
        }
        catch (HibernateException expected) {
        }
        assertFalse(failing.isOpen());
        // Releases the thread Session opened by the getSession comparison above.
        HibernateUtil.finalizeSession();
    }

    @Test
    public void configuringClassesAtRunTime() throws Exception {
        Session s = HibernateUtil.getSession();
        // Already mapped: nothing is rebuilt, so the thread's Session stays.
        HibernateUtil.configureHibernateForClass(Item.class);
        assertTrue(s.isOpen());
        assertSame(s, HibernateUtil.getSession());
        // A new class is mapped, but after setCreateTables(false) it gets no table.
        HibernateUtil.setCreateTables(false);
        // create_tables is restored in finally, so a failed mapping cannot leave it off for the
        // other tests.
        try {
            HibernateUtil.configureHibernateForClasses(new Class[]{Tag.class});
        }
        finally {
            HibernateUtil.setCreateTables(true);
        }
        // Mapping a new class rebuilt the configuration and closed the thread's Session.
        assertFalse(s.isOpen());
        try {
            HibernateUtil.save(new Tag());
            fail("Tag has no table");
        }
        catch (JDBCException expected) {
        }
        // The start-up row is still found after the rebuild.
        assertEquals(1, HibernateUtil.find("from demo.Item i where i.name = ?", Example.LOADED, Hibernate.STRING).size());
    }

    @Test
    public void objectsAreStoredEachInItsOwnSession() throws Exception {
        Item a = new Item("a");
        // save returns the generated id, and each helper call runs in a Session of its own.
        Long id = (Long) HibernateUtil.save(a);
        a.setName("a2");
        HibernateUtil.update(a);
        assertEquals("a2", ((Item) HibernateUtil.load(Item.class, id)).getName());
        a.setName("a3");
        // Passes the id explicitly; here it equals a's own id.
        HibernateUtil.update(a, id);
        Item loaded = new Item();
        // Fills the given instance from the row instead of returning a new one.
        HibernateUtil.load(loaded, id);
        assertEquals("a3", loaded.getName());

        Item b = new Item("b");
        // The first call saves b, which has no id yet; the second updates it, since b now has one.
        HibernateUtil.saveOrUpdate(b);
        b.setName("b2");
        HibernateUtil.saveOrUpdate(b);
        assertEquals("b2", ((Item) HibernateUtil.load(Item.class, b.getId(), LockMode.READ)).getName());

        Item c = new Item("c");
        // Stores c under the caller's id 1000 instead of a generated one.
        HibernateUtil.save(c, new Long(1000));
        assertEquals("c", ((Item) HibernateUtil.load(Item.class, new Long(1000))).getName());

        a.setName("stale");
        // refresh reloads a from its row, overwriting the unsaved "stale" name with "a3".
        HibernateUtil.refresh(a);
        assertEquals("a3", a.getName());
        a.setName("stale");
        HibernateUtil.refresh(a, LockMode.READ);
        assertEquals("a3", a.getName());

        HibernateUtil.delete(a);
        try {
            HibernateUtil.load(Item.class, id);
            fail("deleted");
        }
        catch (ObjectNotFoundException expected) {
        }
    }

    @Test
    public void queries() throws Exception {
        for (int i = 1; i <= 4; i++) {
            HibernateUtil.save(new Item("q" + i));
        }
        String all = "from demo.Item i where i.name like 'q%' order by i.name";
        String one = "from demo.Item i where i.name like 'q%' and i.name > ? order by i.name";
        String two = "from demo.Item i where i.name like 'q%' and i.name > ? and i.name < ? order by i.name";
        // Both bounds are strict, so the two-parameter query picks q2 and q3 out of q1 to q4.
        Object[] values = {"q1", "q4"};
        Type[] types = {Hibernate.STRING, Hibernate.STRING};

        assertEquals(4, HibernateUtil.find(all).size());
        assertEquals("q2", ((Item) HibernateUtil.find(one, "q1", Hibernate.STRING).get(0)).getName());
        assertEquals(2, HibernateUtil.find(two, values, types).size());
        // At least four, because rows saved by the other tests may also be present.
        assertTrue(HibernateUtil.findAll(Item.class).size() >= 4);

        assertEquals("q1 q2 q3 q4 ", names(HibernateUtil.iterate(all)));
        assertEquals("q2 q3 q4 ", names(HibernateUtil.iterate(one, "q1", Hibernate.STRING)));
        assertEquals("q2 q3 ", names(HibernateUtil.iterate(two, values, types)));

        // Deletes q2 and q3. The next delete removes names above q1, which leaves only q4 to
        // remove, and then the last delete removes q1.
        HibernateUtil.delete(two, values, types);
        assertEquals("q1 q4 ", names(HibernateUtil.iterate(all)));
        HibernateUtil.delete(one, "q1", Hibernate.STRING);
        assertEquals("q1 ", names(HibernateUtil.iterate(all)));
        HibernateUtil.delete(all);
        assertEquals(0, HibernateUtil.find(all).size());
    }

    @Test
    public void sessionStateIsThatOfANewSession() throws Exception {
        Item item = new Item("state");
        HibernateUtil.save(item);
        // False because save ran in its own Session, which is already closed; the calls below
        // likewise each see a new Session that is connected, clean and open.
        assertFalse(HibernateUtil.contains(item));
        HibernateUtil.evict(item);
        HibernateUtil.clear();
        assertTrue(HibernateUtil.isConnected());
        assertFalse(HibernateUtil.isDirty());
        assertTrue(HibernateUtil.isOpen());
    }

    @Test
    public void truncAndModes() {
        // trunc keeps at most the given number of characters, returns shorter strings whole and
        // passes null through.
        assertEquals("abc", HibernateUtil.trunc("abcdef", 3));
        assertEquals("ab", HibernateUtil.trunc("ab", 3));
        assertNull(HibernateUtil.trunc(null, 3));
        // Unlike DataSourceTest, this JVM configures no DataSource, and both report false.
        assertFalse(HibernateUtil.usingDataSource());
        assertFalse(HibernateUtil.isInTransaction());
    }

    /**
     * Joins names in iteration order, each followed by a space, so an empty iterator gives an
     * empty string.
     */
    private static String names(Iterator it) {
        String names = "";
        while (it.hasNext()) {
            names += ((Item) it.next()).getName() + " ";
        }
        return names;
    }
}
