/*
 * HTTP endpoints that each exercise one library feature: a cached read and its eviction, a
 * per-order lock, a per-user visit limit, a phone number that is encrypted on write and decrypted
 * on read under a tenant, a login tracking point, a file round-trip and a message send. The method
 * bodies are trivial, so most of what a caller observes comes from the annotations that wrap them.
 * Any BaseServiceException those annotations raise, such as a refused lock or an exceeded limit,
 * is answered with 409 by the handler at the end.
 */
package com.lorrato.example;

import com.lorrato.common.cache.annotation.CacheType;
import com.lorrato.common.cache.annotation.ReadCache;
import com.lorrato.common.cache.annotation.RemoveCache;
import com.lorrato.common.db.annotation.DecryptResult;
import com.lorrato.common.db.annotation.EncryptParameter;
import com.lorrato.common.file.FileService;
import com.lorrato.common.file.FileServiceFactory;
import com.lorrato.common.lock.annotation.TryLock;
import com.lorrato.common.lock.annotation.VisitCount;
import com.lorrato.common.mq.rocket.RocketMQProducerService;
import com.lorrato.common.utility.buried.BuriedPoint;
import com.lorrato.common.utility.enums.BusinessSubtypeEnum;
import com.lorrato.common.utility.enums.BusinessTypeEnum;
import com.lorrato.core.context.TenantContextHolder;
import com.lorrato.core.exception.BaseServiceException;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    @Autowired
    private PersonMapper personMapper;
    @Autowired
    private FileServiceFactory fileServiceFactory;
    @Autowired
    private RocketMQProducerService producer;

    @ReadCache(cacheType = CacheType.KeyValue, keyName = "book_{0}", expireSeconds = 60)
    @GetMapping("/books/{id}")
    public String book(@PathVariable String id) {
        // The timestamp shows whether a reply came from running the method or was served again
        // under key book_{0}. The DELETE below uses the same key template, so both address the
        // same entry for one id.
        return "book " + id + " read at " + System.currentTimeMillis();
    }

    @RemoveCache(cacheType = CacheType.KeyValue, keyName = "book_{0}")
    @DeleteMapping("/books/{id}")
    public String removeBook(@PathVariable String id) {
        return "removed " + id;
    }

    @TryLock(resourceName = "order_{0}", waitSeconds = 1)
    @PostMapping("/orders/{id}/pay")
    public String pay(@PathVariable String id) throws InterruptedException {
        // The sleep keeps the order_{0} lock for three seconds, longer than the one-second wait. A
        // second pay for the same id in that window is refused, with code 2001 in LockAspectTest,
        // and reaches the 409 handler. A different id proceeds.
        Thread.sleep(3000);
        return "paid " + id;
    }

    /**
     * With count 2 and duration 10, one user gets through twice within ten seconds. LockAspectTest
     * shows the third call refused with code 1001, which the handler below turns into 409.
     */
    @VisitCount(resourceName = "visit_{0}", duration = 10, count = 2)
    @GetMapping("/visits/{user}")
    public String visit(@PathVariable String user) {
        return "welcome " + user;
    }

    @EncryptParameter(encryptFieldsExpression = "phone")
    @PostMapping("/people")
    public Person addPerson(Person person, @RequestHeader("tenant-id") Long tenant) {
        // The tenant from the header is put into TenantContextHolder before the mapper is called,
        // so it is already in place while the insert runs.
        TenantContextHolder.setTenantId(tenant);
        personMapper.insert(person);
        return person;
    }

    @DecryptResult(decryptFieldsExpression = "phone")
    @GetMapping("/people/{id}")
    public Person person(@PathVariable Long id, @RequestHeader("tenant-id") Long tenant) {
        TenantContextHolder.setTenantId(tenant);
        return personMapper.selectByPrimaryKey(id);
    }

    /**
     * The description refers to name, the same form field that the reply echoes.
     */
    @BuriedPoint(businessType = BusinessTypeEnum.SUP_USER_LOGIN, businessSubtype = BusinessSubtypeEnum.SUP_USER_LOGIN_SUBMIT,
            description = "login ${name}")
    @PostMapping("/login")
    public String login(@RequestParam Map<String, String> form) {
        return "welcome " + form.get("name");
    }

    @PostMapping("/files/{name}")
    public String file(@PathVariable String name, @RequestBody byte[] body) {
        FileService files = fileServiceFactory.getFileService();
        files.uploadFile(new ByteArrayInputStream(body), (long) body.length, name);
        // Reads the upload straight back and appends a signed URL built with a lifetime of 60000.
        // The file test shows that a negative lifetime gives a URL that answers 403.
        return new String(files.downloandFile(name)) + "\n" + files.getSignedUrl(name, 60000L) + "\n";
    }

    @PostMapping("/messages")
    public String send(@RequestParam String text) {
        // produce returns a string rather than throwing. MQTest shows it returns "error" for an
        // empty topic or body, so an empty text produces "error" as the reply.
        return producer.produce("example", "example-key", text);
    }

    @ExceptionHandler(BaseServiceException.class)
    public ResponseEntity<String> refused(BaseServiceException e) {
        // The reply body is the code and the message, for example 2001 followed by the lock
        // message when a lock is refused.
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getCode() + " " + e.getMessage() + "\n");
    }
}
