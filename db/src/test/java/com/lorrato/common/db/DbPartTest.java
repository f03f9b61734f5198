/*
 * Spring Boot integration tests of the db module against a live MariaDB, which the SQL init
 * scripts seed at every start. They check that EncryptParameter hands a method AES hex in place of
 * chosen fields or arguments, and that DecryptResult turns stored hex back into text. They also
 * check that the tenant interceptor filters and fills tenant_id from TenantContextHolder except on
 * the ignored dict table, and that BaseMapper CRUD ignores the inherited handler fields. A last
 * test checks that the DTX transaction manager rolls a nested transaction back to its savepoint.
 */
package com.lorrato.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.lorrato.common.db.annotation.DecryptResult;
import com.lorrato.common.db.annotation.EncryptParameter;
import com.lorrato.common.db.base.BaseMapper;
import com.lorrato.common.db.dtx.DtxDataSourceTransactionManager;
import com.lorrato.common.db.model.BaseHandlerEntity;
import com.lorrato.core.context.TenantContextHolder;
import com.lorrato.core.utils.encrypt.AESUtil;
import com.lorrato.core.view.vo.UserCacheVO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.sql.DataSource;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.ibatis.annotations.Mapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Connection settings come from DB_URL, DB_USER and DB_PASSWORD with local defaults; the AES key
 * is the same KEY the assertions encrypt with, and dict is excluded from tenant filtering.
 */
@SpringBootTest(classes = DbPartTest.Host.class, properties = {
        "spring.datasource.url=${DB_URL:jdbc:mariadb://127.0.0.1:3306/lorrato}",
        "spring.datasource.username=${DB_USER:lorrato}", "spring.datasource.password=${DB_PASSWORD:lorrato}",
        "spring.sql.init.mode=always", "db.encrypt.aesKey=" + DbPartTest.KEY,
        "tenant.enable=true", "tenant.ignoretables=dict"})
class DbPartTest {

    // 16 ASCII characters give 16 key bytes, so AES-128.
    static final String KEY = "0123456789abcdef";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Host {
        /**
         * Registers the tenant interceptor bean with MyBatis-Plus, so mapper SQL gets the tenant
         * condition and the tenant value.
         */
        @Bean
        MybatisPlusInterceptor mybatisPlusInterceptor(TenantLineInnerInterceptor tenantLineInnerInterceptor) {
            MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
            interceptor.addInnerInterceptor(tenantLineInnerInterceptor);
            return interceptor;
        }

        @Bean
        PlatformTransactionManager transactionManager(DataSource dataSource) {
            // Replaces the default transaction manager, so the nested-transaction test runs
            // through it.
            return new DtxDataSourceTransactionManager(dataSource);
        }

        @Bean
        People people() {
            return new People();
        }
    }

    // callSuper = false leaves the inherited fields out of equals and hashCode; the table name
    // comes from @Table.
    @Data
    @EqualsAndHashCode(callSuper = false)
    @Table(name = "person")
    public static class Person extends BaseHandlerEntity {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private Long id;
        private String name;
        private String phone;

        static Person of(String name, String phone) {
            Person person = new Person();
            person.setName(name);
            person.setPhone(phone);
            return person;
        }
    }

    @Data
    @Table(name = "dict")
    public static class Dict {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private Long id;
        private String name;
    }

    @Mapper
    public interface PersonMapper extends BaseMapper<Person> {
    }

    @Mapper
    public interface DictMapper extends BaseMapper<Dict> {
    }

    public static class People {
        @Autowired
        PersonMapper mapper;

        /**
         * phone names a field of the Person argument and 1 names the second argument itself; both
         * reach the body as hex, as the returned pair shows.
         */
        @EncryptParameter(encryptFieldsExpression = {"phone", "1"})
        public Object[] save(Person person, String idCard) {
            // A null name skips the insert, so the encryption test needs no rows.
            if (person.getName() != null) {
                mapper.insert(person);
            }
            return new Object[] {person.getPhone(), idCard};
        }

        @DecryptResult(decryptFieldsExpression = "phone")
        public Person find(Long id) {
            return mapper.selectByPrimaryKey(id);
        }

        @DecryptResult(decryptFieldsExpression = "phone")
        public List<Person> all() {
            return mapper.selectAll();
        }

        /**
         * The map has no key called missing, yet the test finds it set to empty text afterwards.
         */
        @DecryptResult(decryptFieldsExpression = {"phone", "missing"})
        public Map<String, Object> asMap(String cipherPhone) {
            Map<String, Object> map = new HashMap<>();
            map.put("phone", cipherPhone);
            map.put("name", "n");
            return map;
        }
    }

    @Autowired
    People people;
    @Autowired
    PersonMapper personMapper;
    @Autowired
    DictMapper dictMapper;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    PlatformTransactionManager transactionManager;

    @BeforeEach
    void clean() {
        // Rows are cleared with plain JDBC, and tenant 7 is set on this thread before each test.
        jdbc.update("DELETE FROM person");
        jdbc.update("DELETE FROM dict");
        TenantContextHolder.setTenantId(7L);
    }

    @AfterEach
    void noTenant() {
        // Clears the ThreadLocal so tenant 7 does not carry over to other tests on the same
        // thread.
        TenantContextHolder.setTenantId(null);
    }

    @Test
    void encryptParameterHandsTheMethodCipherText() {
        Object[] seen = people.save(Person.of(null, "13800138000"), "110101");
        assertEquals(AESUtil.encryptHex("13800138000", KEY), seen[0]);
        assertEquals(AESUtil.encryptHex("110101", KEY), seen[1]);
        // A blank phone and a null argument both come through as null rather than as ciphertext.
        assertEquals(Arrays.asList(null, null), Arrays.asList(people.save(Person.of(null, " "), null)));
    }

    @Test
    void decryptResultGivesPlainTextBackFromMariaDb() {
        Person stored = Person.of("ann", "13800138000");
        people.save(stored, "x");
        // Read back with plain JDBC, the column holds the hex rather than the number.
        assertEquals(AESUtil.encryptHex("13800138000", KEY),
                jdbc.queryForObject("SELECT phone FROM person WHERE id = ?", String.class, stored.getId()));
        assertEquals("13800138000", people.find(stored.getId()).getPhone());
        people.save(Person.of("bob", null), "x");
        // A null phone comes out of DecryptResult as empty text.
        assertEquals(Arrays.asList("13800138000", ""), Arrays.asList(people.all().get(0).getPhone(), people.all().get(1).getPhone()));
        Map<String, Object> map = people.asMap(AESUtil.encryptHex("13900000000", KEY));
        assertEquals("13900000000", map.get("phone"));
        // The missing path is filled with empty text as well.
        assertEquals("", map.get("missing"));
    }

    @Test
    void tenantIdFiltersAndFillsExceptOnIgnoredTables() {
        // JdbcTemplate bypasses MyBatis, so this tenant-8 row is stored as written and must stay
        // invisible to the mapper.
        jdbc.update("INSERT INTO person (name, tenant_id) VALUES (?, ?)", "other", 8L);
        // The insert carries no tenant value, yet the stored row gets 7 from TenantContextHolder.
        personMapper.insert(Person.of("mine", "p"));
        assertEquals(7L, jdbc.queryForObject("SELECT tenant_id FROM person WHERE name = ?", Long.class, "mine"));
        assertEquals(Arrays.asList("mine"), Arrays.asList(personMapper.selectAll().stream().map(Person::getName).toArray()));

        Dict dict = new Dict();
        dict.setName("d");
        // dict is listed in tenant.ignoretables, so its insert and select are not changed.
        dictMapper.insert(dict);
        assertEquals(1, dictMapper.selectAll().size());

        TenantContextHolder.setTenantId(null);
        // With no tenant set, person queries return nothing at all, while dict still shows its
        // row.
        assertTrue(personMapper.selectAll().isEmpty());
        assertEquals(1, dictMapper.selectAll().size());
    }

    @Test
    void baseMapperCrudLeavesTransientFieldsOutOfSql() {
        Person person = Person.of("ann", "p");
        // These inherited handler fields are set only to show that insert leaves them out of the
        // SQL.
        person.setToken("t");
        person.setHandler(new UserCacheVO());
        person.setRequestApplicationiId(1L);
        person.setRequestApplicationName(2L);
        assertEquals(1, personMapper.insert(person));
        assertEquals(2, personMapper.insertList(Arrays.asList(Person.of("b", "p"), Person.of("c", "p"))));
        assertEquals("ann", personMapper.selectByPrimaryKey(person.getId()).getName());
        // An empty Person as the example counts every row visible to tenant 7: ann, b and c.
        assertEquals(3, personMapper.selectCount(new Person()));
        assertEquals(1, personMapper.deleteByPrimaryKey(person.getId()));
        assertNull(personMapper.selectByPrimaryKey(person.getId()));
    }

    @Test
    void nestedTransactionRollsBackToItsSavepoint() {
        TransactionTemplate outer = new TransactionTemplate(transactionManager);
        TransactionTemplate inner = new TransactionTemplate(transactionManager);
        // NESTED makes the inner template run on a savepoint inside the outer transaction.
        inner.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
        outer.executeWithoutResult(status -> {
            jdbc.update("INSERT INTO dict (name) VALUES (?)", "outer");
            inner.executeWithoutResult(nested -> {
                jdbc.update("INSERT INTO dict (name) VALUES (?)", "inner");
                // Rolls back only to the savepoint, which drops inner, while the outer transaction
                // still commits outer.
                nested.setRollbackOnly();
            });
        });
        assertEquals(Arrays.asList("outer"), jdbc.queryForList("SELECT name FROM dict", String.class));
    }
}
