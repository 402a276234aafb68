/*
 * Starts an embedded Tomcat with one Spring MVC dispatcher and wires in the library's components
 * as a runnable example. Two filters on every path run first: one turns a verified Bearer JWT into
 * the request's authentication and clears it afterwards, and the next loads that user's
 * permissions through AuthorizationFilter. The Spring context holds the controller proxy and the
 * operation-log interceptor, a city cache with its provider, a Quartz scheduler fed by annotated
 * tasks in this package, an Excel row parser and an advice that maps permission failures to 403.
 */
package com.evnorex.example;

import com.evnorex.cloud.web.common.mvc.ControllerAutoProxyCreator;
import com.evnorex.common.component.cache.CommonBizCacheProvider;
import com.evnorex.common.component.cache.InMemoryCommonBizCache;
import com.evnorex.common.component.cache.KeyGroup;
import com.evnorex.common.component.daemon.DbAutoDetectSchedulerFactoryBean;
import com.evnorex.common.component.daemon.QuartzTask;
import com.evnorex.common.component.daemon.QuartzTaskAnnotation;
import com.evnorex.common.component.daemon.QuartzTaskScannerConfigurer;
import com.evnorex.common.component.fileparser.AbstractExcelFileParser;
import com.evnorex.common.web.filter.AuthorizationFilter;
import com.evnorex.common.web.interceptor.OperatorActionLogInterceptor;
import com.evnorex.common.web.model.BasicAuthorizationInfo;
import com.evnorex.common.web.model.JwtAuthenticationException;
import com.evnorex.common.web.model.JwtToken;
import com.evnorex.common.web.model.JwtTokenHolder;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.CacheManager;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * 示例应用: 嵌入式 Tomcat + Spring MVC, 使用本库的各个组件
 */
@Configuration
@EnableWebMvc
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) throws Exception {
        // Every bearer token is checked against this secret, so startup stops without it.
        String secret = System.getProperty("jwt.secret");
        if (secret == null) {
            throw new IllegalArgumentException("请用 -Djwt.secret=<base64> 指定JWT密钥");
        }
        Tomcat tomcat = new Tomcat();
        // Tomcat needs a writable base directory, and a fresh temporary one is made on each run.
        tomcat.setBaseDir(Files.createTempDirectory("evnorex-example").toString());
        // Port comes from -Dport, 8080 by default.
        tomcat.setPort(Integer.getInteger("port", 8080));
        // Creates the default HTTP connector on that port; without this call Tomcat would start
        // with nothing listening.
        tomcat.getConnector();
        // Root context path with no document base, since all content comes from the dispatcher
        // servlet.
        Context context = tomcat.addContext("", null);
        // Lets the web application's class loader find classes loaded alongside this one, such as
        // the Spring configuration and the library.
        context.setParentClassLoader(ExampleApplication.class.getClassLoader());

        // Authorization: Bearer <jwt> -> JwtToken, 请求结束后清除
        addFilter(context, "jwtFilter", (request, response, chain) -> {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            // A missing header or another scheme leaves the request unauthenticated but still lets
            // it through.
            if (header != null && header.startsWith("Bearer ")) {
                JwtToken token = new JwtToken(header.substring("Bearer ".length()));
                // A token that fails verification is dropped, not rejected: the request goes on
                // without authentication.
                if (token.verify(secret)) {
                    SecurityContextHolder.getContext().setAuthentication(token);
                }
            }
            // The security context is thread-bound and Tomcat reuses threads, so clearing it in
            // finally keeps one request's user out of the next, even when the chain throws.
            try {
                chain.doFilter(request, response);
            } finally {
                SecurityContextHolder.clearContext();
            }
        });
        // 示例权限: 登录用户可查看订单, 管理员还可审批订单
        addFilter(context, "authorizationFilter", new AuthorizationFilter(token -> {
            // Mutable copy so that the admin permission can be added; the tests show the filter
            // calls this provider once per token.
            Set<String> menus = new HashSet<>(Collections.singleton("order:view"));
            // Reads isAdmin from the token the JWT filter set; that filter runs first because its
            // mapping was added first.
            if (JwtTokenHolder.isAdmin()) {
                menus.add("order:approve");
            }
            BasicAuthorizationInfo info = new BasicAuthorizationInfo();
            info.getPermissions().put("menu", menus);
            return info;
        }));

        // Not refreshed here: DispatcherServlet refreshes it during its init, which
        // load-on-startup 1 triggers as Tomcat starts.
        AnnotationConfigWebApplicationContext applicationContext = new AnnotationConfigWebApplicationContext();
        applicationContext.register(ExampleApplication.class, ExampleController.class);
        Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(applicationContext)).setLoadOnStartup(1);
        // Mapping to / makes the dispatcher the default servlet for every path.
        context.addServletMappingDecoded("/", "dispatcher");
        tomcat.start();
        // Blocks the main thread until the server receives its shutdown command.
        tomcat.getServer().await();
    }

    /**
     * Registers a filter instance and maps it to every URL; Tomcat runs filters in the order their
     * mappings were added, so the order of these calls sets the chain order.
     */
    private static void addFilter(Context context, String name, Filter filter) {
        FilterDef def = new FilterDef();
        def.setFilterName(name);
        def.setFilter(filter);
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(name);
        map.addURLPattern("/*");
        context.addFilterMap(map);
    }

    /**
     * Declaring the proxy creator and the log interceptor as beans is the whole set-up, as in the
     * web test.
     */
    @Bean
    public ControllerAutoProxyCreator controllerAutoProxyCreator() {
        return new ControllerAutoProxyCreator();
    }

    @Bean
    public OperatorActionLogInterceptor operatorActionLogInterceptor() {
        return new OperatorActionLogInterceptor();
    }

    @Bean
    public CacheManager cacheManager() {
        // create returns Ehcache's shared singleton manager.
        return CacheManager.create();
    }

    @Bean
    public CityCache cityCache() {
        return new CityCache();
    }

    @Bean
    public CommonBizCacheProvider cacheProvider() {
        return new CommonBizCacheProvider();
    }

    /**
     * Static, as in the scheduler test; it scans this package, where it finds HeartbeatTask.
     */
    @Bean
    public static QuartzTaskScannerConfigurer quartzTaskScannerConfigurer() {
        QuartzTaskScannerConfigurer configurer = new QuartzTaskScannerConfigurer();
        configurer.setBasePackage("com.evnorex.example");
        return configurer;
    }

    /**
     * 指定 -Djdbc.url 时使用 Quartz 的 JDBC JobStore, 否则在内存中调度
     */
    @Bean
    public DbAutoDetectSchedulerFactoryBean scheduler(QuartzTaskScannerConfigurer configurer) {
        DbAutoDetectSchedulerFactoryBean scheduler = new DbAutoDetectSchedulerFactoryBean();
        scheduler.setQuartzTaskScannerConfigurer(configurer);
        String url = System.getProperty("jdbc.url");
        if (url != null) {
            // A missing jdbc.user or jdbc.password is passed as null; the scheduler test shows
            // that an unsupported product such as H2 stops startup.
            scheduler.setDataSource(new DriverManagerDataSource(url, System.getProperty("jdbc.user"),
                System.getProperty("jdbc.password")));
        }
        return scheduler;
    }

    @Bean
    public RowExcelParser rowExcelParser() {
        return new RowExcelParser();
    }

    @Bean
    public PermissionAdvice permissionAdvice() {
        return new PermissionAdvice();
    }

    /**
     * Its public final fields code and province are the names the key groups refer to.
     */
    public static class City {
        public final String code;
        public final String province;
        public final String name;

        City(String code, String province, String name) {
            this.code = code;
            this.province = province;
            this.name = name;
        }
    }

    /**
     * 城市缓存, 可按城市编码或 省份_城市编码 查找
     */
    public static class CityCache extends InMemoryCommonBizCache<City> {

        /**
         * Two cities share zhejiang, so the composite keys zhejiang_0571 and zhejiang_0574 tell
         * them apart.
         */
        static final List<City> CITIES = Arrays.asList(new City("0571", "zhejiang", "杭州"),
            new City("0574", "zhejiang", "宁波"), new City("020", "guangdong", "广州"));

        @Override
        public List<City> loadAll() {
            return CITIES;
        }

        @Override
        public List<KeyGroup> getKeyGroups() {
            return Arrays.asList(new KeyGroup("code"), new KeyGroup("province", "code"));
        }
    }

    /**
     * Quartz cron with seconds first: fires at seconds 0 and 30 of every minute.
     */
    @QuartzTaskAnnotation(cron = "0/30 * * * * ?")
    public static class HeartbeatTask implements QuartzTask {
        @Override
        public void run() {
            LOGGER.info("定时任务 HeartbeatTask 执行");
        }
    }

    /**
     * 从第二行开始, 每行读成单元格文本列表
     */
    public static class RowExcelParser extends AbstractExcelFileParser<List<String>> {
        @Override
        protected List<String> parseRow(Row row) {
            List<String> cells = new ArrayList<>();
            // A null row yields an empty list; getLastCellNum is one past the last cell, so cells
            // 0 to 2 give three values, gaps included.
            for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
                cells.add(getCellValue(row, i));
            }
            return cells;
        }

        @Override
        protected int getStartLine() {
            return 1;
        }
    }

    @ControllerAdvice
    public static class PermissionAdvice {
        /**
         * A JwtAuthenticationException from any handler, such as a failed permission check,
         * becomes 403 with a body of error mapped to the message.
         */
        @ExceptionHandler(JwtAuthenticationException.class)
        public ResponseEntity<Map<String, String>> forbidden(JwtAuthenticationException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Collections.singletonMap("error", e.getMessage()));
        }
    }
}
