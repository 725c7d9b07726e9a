/*
 * Declares the Spring beans that make up the persistence layer, with AppConfigurationProvider as
 * their only outside input. The provider's data source feeds both the shared helper and the
 * transaction manager, and its system config and file-system layout feed the lock service. Spring
 * resolves each DAO method's helper parameter by type, so it creates the helper bean first and
 * passes that single instance to every DAO constructor.
 */
package org.jalrenor.rtfs;

import jakarta.validation.constraints.NotNull;

import org.jalrenor.rtfs.common.concurrent.LockService;
import org.jalrenor.rtfs.common.concurrent.LockServiceImpl;
import org.jalrenor.rtfs.common.rtfs.db.FederatedJdbcHelper;
import org.jalrenor.rtfs.common.rtfs.db.dao.ConfigsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventStreamDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.EventsTmpDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.MemberStateDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.MessageBlobsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.ShiftEventsDao;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.dao.ConfigsDaoImpl;
import org.jalrenor.rtfs.dao.MemberStateDaoImpl;
import org.jalrenor.rtfs.dao.message.stream.EventStreamDaoImpl;
import org.jalrenor.rtfs.dao.message.stream.EventsDaoImpl;
import org.jalrenor.rtfs.dao.message.stream.EventsTmpDaoImpl;
import org.jalrenor.rtfs.dao.message.stream.MessageBlobsDaoImpl;
import org.jalrenor.rtfs.dao.message.stream.ShiftEventsDaoImpl;
import org.jalrenor.rtfs.dao.message.stream.StreamProcessingStateDaoImpl;
import org.jalrenor.rtfs.db.AppDbProperties;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.hqc.dao.HeavyQueryCacheDao;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Wires every DAO here onto one FederatedJdbcHelper built from the application's data source, plus
 * a lock service and transaction manager. @Transactional DAO methods run in transactions of that
 * manager.
 */
@Configuration
@EnableTransactionManagement
public class DaoConfigBeans {

    /**
     * Every DAO below issues its queries through this helper, so changing its data source moves
     * all of them together.
     */
    @Bean
    public FederatedJdbcHelper jdbcHelper(@NotNull AppConfigurationProvider appConfigurationProvider) {
        return new FederatedJdbcHelper(appConfigurationProvider.getDataSource());
    }

    /**
     * This method is package-private, unlike its neighbours, but Spring still registers it as a
     * bean.
     */
    @Bean
    ConfigsDao configsDao(@NotNull FederatedJdbcHelper jdbcHelper) {
        return new ConfigsDaoImpl(jdbcHelper);
    }

    @Bean
    public MessageBlobsDao messageBlobsDao(@NotNull FederatedJdbcHelper jdbcHelper) {
        return new MessageBlobsDaoImpl(jdbcHelper);
    }

    @Bean
    public EventsTmpDao eventsTmpDao(@NotNull FederatedJdbcHelper jdbcHelper) {
        return new EventsTmpDaoImpl(jdbcHelper);
    }

    @Bean
    public EventsDao eventsDao(@NotNull FederatedJdbcHelper jdbcHelper) {
        return new EventsDaoImpl(jdbcHelper);
    }

    @Bean
    public ShiftEventsDao shiftEventsDao(@NotNull FederatedJdbcHelper jdbcHelper) {
        return new ShiftEventsDaoImpl(jdbcHelper);
    }

    @Bean
    public EventStreamDao eventStreamDao(@NotNull FederatedJdbcHelper jdbcHelper) {
        return new EventStreamDaoImpl(jdbcHelper);
    }

    /**
     * The lock service gets neither the helper nor the data source. Its AppDbProperties are built
     * from the system config and the file-system layout.
     */
    @Bean
    public LockService lockService(@NotNull AppConfigurationProvider appConfigurationProvider) {
        var props = new AppDbProperties(appConfigurationProvider.getSysConfig(), appConfigurationProvider.getAppFileSystemLayout());
        return new LockServiceImpl(props);
    }

    /**
     * This manager takes its data source from the same getDataSource() call that jdbcHelper uses,
     * so keep the two in step when changing where either gets its connections.
     */
    @Bean
    public PlatformTransactionManager transactionManager(@NotNull AppConfigurationProvider appConfigurationProvider) {
        return new DataSourceTransactionManager(appConfigurationProvider.getDataSource());
    }

    /**
     * The database type is fixed to POSTGRESQL here rather than read from configuration, whatever
     * the data source points at.
     */
    @Bean
    public HeavyQueryCacheDao heavyQueryCacheDao(FederatedJdbcHelper jdbcHelper) {
        return new HeavyQueryCacheDao(jdbcHelper, DbType.POSTGRESQL);
    }

    /**
     * The parameter name differs from the other DAO methods, which does not matter while it is
     * matched by type.
     */
    @Bean
    public StreamProcessingStateDao streamProcessingStateDao(@NotNull FederatedJdbcHelper federatedJdbcHelper) {
        return new StreamProcessingStateDaoImpl(federatedJdbcHelper);
    }
    @Bean
    public MemberStateDao memberStateDao(@NotNull FederatedJdbcHelper federatedJdbcHelper) {
        return new MemberStateDaoImpl(federatedJdbcHelper);
    }
}
