package net.sf.hibernate.util;

import static org.junit.Assert.*;

import net.sf.hibernate.JDBCException;
import net.sf.hibernate.MappingException;

import org.junit.Test;

import demo.Item;
import demo.Tag;

/**
 * Runs in its own Surefire execution with src/test/startup on the classpath, so start-up reads
 * its WEB-INF/hibernate_util.properties before the classpath root's: no data loader, class_1
 * unknown, class_2 demo.Item, no class_3, class_4 demo.Tag, create_tables=false.
 */
public class StartUpRulesTest {

    @Test
    public void classScanAndCreateTables() throws Exception {
        // Item is mapped past the unknown name, but without a table.
        try {
            HibernateUtil.save(new Item("no table"));
            fail("create_tables=false");
        }
        catch (JDBCException expected) {
        }
        // The scan stopped at the gap, so Tag is not mapped.
        try {
            HibernateUtil.save(new Tag());
            fail("class_4 stands after a gap");
        }
        catch (MappingException expected) {
        }
        HibernateUtil.setCreateTables(true);
        HibernateUtil.configureHibernateForClass(Tag.class);
        HibernateUtil.save(new Tag());
        HibernateUtil.save(new Item("tables created"));
        assertEquals(1, HibernateUtil.findAll(Tag.class).size());
        assertEquals(1, HibernateUtil.findAll(Item.class).size());
    }
}
