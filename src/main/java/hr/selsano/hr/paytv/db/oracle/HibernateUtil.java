/*
 * Builds one shared Hibernate SessionFactory lazily and hands out new sessions from it. getSession
 * is the only public entry. It goes through the synchronized getSessionFactory, which on its first
 * successful call reads URL, user, password, SQL logging and an optional schema from AppContext.
 * It then registers the thirteen annotated entity classes and keeps the factory in a static field.
 * Every later call reuses that factory, so changed AppContext settings have no effect once it is
 * built.
 */
package hr.selsano.hr.paytv.db.oracle;

import hr.selsano.hr.paytv.AppContext;
import hr.selsano.hr.paytv.db.entity.MPTV_SUSTAVI;
import hr.selsano.hr.paytv.db.entity.MPTV_TV;
import hr.selsano.hr.paytv.db.entity.SPTV_VPORUKA;
import hr.selsano.hr.paytv.db.entity.SPTV_VPROGRAMA;
import hr.selsano.hr.paytv.db.entity.SPTV_VSUSTAVA;
import hr.selsano.hr.paytv.db.entity.SPTV_VS_VPOR;
import hr.selsano.hr.paytv.db.entity.SPTV_VS_VPROG;
import hr.selsano.hr.paytv.db.entity.S_JEZICI;
import hr.selsano.hr.paytv.db.entity.TPTV_PORUKE;
import hr.selsano.hr.paytv.db.entity.TPTV_ZAHTJEVI;
import hr.selsano.hr.paytv.db.entity.T_GOSTI;
import hr.selsano.hr.paytv.db.entity.V_DbResync;
import hr.selsano.hr.paytv.db.entity.V_GuestBill;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;

/**
 * One SessionFactory built on first use from paytv.properties. Dialect and driver are not set:
 * Hibernate takes them from the JDBC connection. A failed build is retried by the next call.
 */
public class HibernateUtil {

    /**
     * Stays null until a build succeeds, and is read and written only inside the synchronized
     * getSessionFactory.
     */
    private static SessionFactory sessionFactory = null;

    /**
     * The method is synchronized so that two threads calling getSession at the same moment cannot
     * both see null and build two factories.
     */
    private static synchronized SessionFactory getSessionFactory() {
        if (null == sessionFactory) {
            AppContext context = AppContext.getContext();
            StandardServiceRegistryBuilder builder = new StandardServiceRegistryBuilder()
                    .applySetting(AvailableSettings.URL, context.getDbUrl())
                    .applySetting(AvailableSettings.USER, context.getDbUser())
                    .applySetting(AvailableSettings.PASS, context.getDbPassword())
                    .applySetting(AvailableSettings.SHOW_SQL, context.getShowSql());
            // An empty schema setting adds no DEFAULT_SCHEMA, so table names stay unqualified.
            // getDbShema must not return null here, or isEmpty throws before anything is built.
            if (!context.getDbShema().isEmpty()) {
                builder.applySetting(AvailableSettings.DEFAULT_SCHEMA, context.getDbShema());
            }
            // The registry is built before the try block because only an existing registry can be
            // released when the metadata or factory build fails.
            StandardServiceRegistry registry = builder.build();
            try {
                sessionFactory = new MetadataSources(registry).addAnnotatedClass(MPTV_SUSTAVI.class)
                        .addAnnotatedClass(MPTV_TV.class).addAnnotatedClass(SPTV_VPORUKA.class)
                        .addAnnotatedClass(SPTV_VPROGRAMA.class).addAnnotatedClass(SPTV_VSUSTAVA.class)
                        .addAnnotatedClass(SPTV_VS_VPOR.class).addAnnotatedClass(SPTV_VS_VPROG.class)
                        .addAnnotatedClass(S_JEZICI.class).addAnnotatedClass(TPTV_PORUKE.class)
                        .addAnnotatedClass(TPTV_ZAHTJEVI.class).addAnnotatedClass(T_GOSTI.class)
                        .addAnnotatedClass(V_DbResync.class).addAnnotatedClass(V_GuestBill.class)
                        .buildMetadata().buildSessionFactory();
            } catch (RuntimeException e) {
                // Releases the registry's services, its connection provider among them, when
                // building throws. It then rethrows the same exception, so the caller sees the
                // original error.
                StandardServiceRegistryBuilder.destroy(registry);
                throw e;
            }
        }
        return sessionFactory;
    }

    /**
     * Each call opens a new Session that the caller owns and must close. The factory itself is
     * never closed here.
     */
    public static Session getSession() {
        return getSessionFactory().openSession();
    }
}
