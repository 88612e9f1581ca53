package demo;

import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.util.HibernateUtil;

/**
 * What a caller of HibernateUtil writes. hibernate_util.properties maps Item and names loadData
 * as the data loader, which HibernateUtil calls once its tables exist.
 */
public class Example {

    public static final String LOADED = "loaded at start-up";

    public void loadData() throws HibernateException {
        HibernateUtil.save(new Item(LOADED));
    }

    public static void main(String[] args) throws HibernateException {
        HibernateUtil.save(new Item("first"));
        HibernateUtil.save(new Item("second"));
        List items = HibernateUtil.find("from demo.Item i order by i.id");
        for (Iterator it = items.iterator(); it.hasNext();) {
            Item item = (Item) it.next();
            System.out.println("Item " + item.getId() + ": " + item.getName());
        }
    }
}
