/*
 * Drives a small controller through MockMvc with the controller proxy creator and the
 * operation-log interceptor in place. Each annotated call is expected to write one comma-separated
 * line to standard error, which setUp redirects into LOG. A recording interceptor shows two
 * things: the handler's return value is still available after completion, and the log line has
 * already been written by then. Two more tests cover the module derived from the URL and a file
 * download.
 */
package com.evnorex.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import com.evnorex.cloud.biz.common.permisson.OperateAction;
import com.evnorex.cloud.web.common.mvc.ControllerAutoProxyCreator;
import com.evnorex.cloud.web.common.mvc.HttpRequestContextHolder;
import com.evnorex.cloud.web.common.mvc.interceptor.MvcInterceptor;
import com.evnorex.common.web.interceptor.OperatorActionLogInterceptor;
import com.evnorex.common.web.model.JwtToken;
import com.evnorex.common.web.utils.FileDownloadUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = ControllerInterceptorTest.MvcConfig.class)
public class ControllerInterceptorTest {

    /**
     * Filled by RecordingInterceptor with one entry per completed request; it is static because
     * the Spring config builds the interceptor, not the test.
     */
    static final List<String> EVENTS = new ArrayList<>();

    /**
     * Receives standard error for the length of each test; see setUp.
     */
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    @Controller
    public static class OrderController {
        @OperateAction("ORDER_LIST")
        @RequestMapping("/order/list")
        @ResponseBody
        public String list() {
            return "orders";
        }

        /**
         * Returns 400 without throwing, so its log line should say fail rather than exception.
         */
        @OperateAction("ORDER_SAVE")
        @RequestMapping("/order/save")
        public ResponseEntity<String> save() {
            return ResponseEntity.badRequest().body("invalid");
        }

        /**
         * Throws, so its log line should report status 500 and outcome exception, although no
         * response status was ever set.
         */
        @OperateAction("ORDER_DELETE")
        @RequestMapping("/order/delete")
        public String delete() {
            throw new IllegalStateException("boom");
        }

        /**
         * Echoes the module name and module path that HttpRequestContextHolder derives from the
         * request URL.
         */
        @RequestMapping("/order/detail/view.html")
        @ResponseBody
        public String module() {
            return HttpRequestContextHolder.getModuleName() + ":" + HttpRequestContextHolder.getModulePath();
        }

        @RequestMapping("/file/download")
        public void download(@RequestParam String path) {
            // No response is passed in, so the utility finds the current response itself and
            // streams the file under the given download name.
            FileDownloadUtils.doDownload(path, "report.txt");
        }
    }

    /**
     * 排在操作日志拦截器之前, afterCompletion 在其之后
     */
    static class RecordingInterceptor extends MvcInterceptor {
        @Override
        public int order() {
            return 2000;
        }

        @Override
        public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                    Exception ex) {
            // Records the handler's result and whether the ORDER_LIST line is already in LOG, e.g.
            // orders,true after /order/list.
            EVENTS.add(ControllerAutoProxyCreator.result() + "," + LOG.toString().contains("ORDER_LIST"));
        }
    }

    /**
     * No WebMvcConfigurer registers the interceptors; the test relies on them being applied simply
     * because they are beans in this context.
     */
    @Configuration
    @EnableWebMvc
    static class MvcConfig {
        @Bean
        public ControllerAutoProxyCreator controllerAutoProxyCreator() {
            return new ControllerAutoProxyCreator();
        }

        @Bean
        public OperatorActionLogInterceptor operatorActionLogInterceptor() {
            return new OperatorActionLogInterceptor();
        }

        @Bean
        public RecordingInterceptor recordingInterceptor() {
            return new RecordingInterceptor();
        }

        @Bean
        public OrderController orderController() {
            return new OrderController();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    private PrintStream err;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        EVENTS.clear();
        LOG.reset();
        // Keeps the real stream for tearDown; autoflush pushes each println into LOG at once.
        err = System.err;
        System.setErr(new PrintStream(LOG, true));
    }

    @After
    public void tearDown() {
        System.setErr(err);
        // The authentication lives in a thread-bound context, so it is cleared to keep it out of
        // later tests on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void runsInterceptorsAndLogsActions() throws Exception {
        String key = "c2VjcmV0LWtleS1vZi10aGUtdGVzdA==";
        JwtToken token = new JwtToken(Jwts.builder().setSubject("张三").claim("userId", "u1")
            .signWith(SignatureAlgorithm.HS256, key).compact());
        // Verified with the signing key before being set as the authentication; the log line takes
        // its user name and userId from this token's subject and userId claims.
        token.verify(key);
        SecurityContextHolder.getContext().setAuthentication(token);

        mvc.perform(get("/order/list")).andExpect(content().string("orders"));
        mvc.perform(get("/order/save"));
        try {
            // The handler's exception reaches perform; fail() throws an AssertionError, which the
            // Exception catch does not swallow.
            mvc.perform(get("/order/delete"));
            fail();
        } catch (Exception expected) {
        }
        String log = LOG.toString();
        // Line format is user,userId,path,method,action,status,outcome; here 200 gives success,
        // 400 gives fail, and a thrown exception gives 500 and exception.
        assertTrue(log, log.contains("张三,u1,/order/list,GET,ORDER_LIST,200,success"));
        assertTrue(log, log.contains("张三,u1,/order/save,GET,ORDER_SAVE,400,fail"));
        assertTrue(log, log.contains("张三,u1,/order/delete,GET,ORDER_DELETE,500,exception"));
        assertEquals("orders,true", EVENTS.get(0));
        // The second result is the ResponseEntity itself, whose text form starts with its status.
        assertTrue(EVENTS.get(1).startsWith("<400"));
    }

    @Test
    public void derivesModuleFromUrl() throws Exception {
        // The test expects /order/detail/view.html to give module order and path detail/view,
        // dropping the leading slash and the .html extension.
        mvc.perform(get("/order/detail/view.html")).andExpect(content().string("order:detail/view"));
    }

    @Test
    public void downloadsFile() throws Exception {
        File file = folder.newFile("data.txt");
        Files.write(file.toPath(), "a,b,c".getBytes(StandardCharsets.UTF_8));
        // Content-Length 5 matches the five UTF-8 bytes of a,b,c, and the disposition uses the
        // given name rather than data.txt.
        mvc.perform(get("/file/download").param("path", file.getPath()))
            .andExpect(content().string("a,b,c"))
            .andExpect(header().string("Content-disposition", "attachment; filename=report.txt"))
            .andExpect(header().string("Content-Length", "5"));
        try {
            // A path to a file that was never created must make the request end in an exception.
            mvc.perform(get("/file/download").param("path", new File(folder.getRoot(), "none.txt").getPath()));
            fail();
        } catch (Exception expected) {
        }
    }
}
