/*
 * Serves HTTP endpoints that return the caller's identity and permissions from the JWT context,
 * approve an order after a permission check, read or reload a city cache, and parse or stream
 * files. Both file endpoints pass the request path through inFilesDir, which keeps it inside the
 * files.dir directory before the parser or download helper sees it.
 */
package com.evnorex.example;

import com.evnorex.cloud.biz.common.permisson.OperateAction;
import com.evnorex.common.component.cache.CommonBizCacheProvider;
import com.evnorex.common.web.model.JwtAuthenticationException;
import com.evnorex.common.web.model.JwtTokenHolder;
import com.evnorex.common.web.utils.FileDownloadUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ExampleController {

    @Autowired
    private CommonBizCacheProvider cacheProvider;

    @Autowired
    private ExampleApplication.RowExcelParser rowExcelParser;

    @OperateAction("USER_INFO")
    @GetMapping("/user/me")
    @ResponseBody
    public Map<String, Object> me() {
        // LinkedHashMap keeps insertion order, so the response fields appear in the order they are
        // put here.
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", JwtTokenHolder.currentUserId());
        user.put("name", JwtTokenHolder.currentUserName());
        user.put("loginName", JwtTokenHolder.currentLoginName());
        user.put("groupId", JwtTokenHolder.currentGroupId());
        user.put("groupName", JwtTokenHolder.currentGroupName());
        user.put("admin", JwtTokenHolder.isAdmin());
        user.put("menus", JwtTokenHolder.getPermissions("menu"));
        user.put("canApprove", JwtTokenHolder.hasOperPermisson("menu", "order:approve"));
        return user;
    }

    @OperateAction("ORDER_APPROVE")
    @PostMapping("/order/{id}/approve")
    @ResponseBody
    public Map<String, Object> approve(@PathVariable String id) {
        // The check runs before the result is built, so if it throws, no approval map is returned.
        JwtTokenHolder.checkOperPermission("menu", "order:approve");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("order", id);
        result.put("approvedBy", JwtTokenHolder.currentLoginName());
        return result;
    }

    @OperateAction("CITY_QUERY")
    @GetMapping("/city/{key}")
    @ResponseBody
    public Object city(@PathVariable String key) {
        return cacheProvider.getCache(ExampleApplication.CityCache.class).get(key);
    }

    @OperateAction("CITY_REFRESH")
    @PostMapping("/city/refresh")
    @ResponseBody
    public Object refreshCity() {
        // Refreshing first means getAll returns the reloaded entries, not the previous ones.
        cacheProvider.refreshCache(ExampleApplication.CityCache.class);
        return cacheProvider.getCache(ExampleApplication.CityCache.class).getAll();
    }

    @OperateAction("EXCEL_PARSE")
    @GetMapping("/excel/rows")
    @ResponseBody
    public Map<Integer, List<String>> rows(@RequestParam String path) {
        // The path is resolved and checked before parsing, so a path outside files.dir throws
        // instead of being parsed.
        return rowExcelParser.parse(inFilesDir(path));
    }

    @OperateAction("FILE_DOWNLOAD")
    @GetMapping("/file/download")
    public void download(@RequestParam String path) {
        FileDownloadUtils.doDownload(inFilesDir(path), null);
    }

    /**
     * 只读取 files.dir 目录(默认 example)中的文件, path 为其中的相对路径
     */
    private static String inFilesDir(String path) {
        // Making dir absolute and normalized lets the prefix check below compare it with the
        // equally normalized file path.
        Path dir = Paths.get(System.getProperty("files.dir", "example")).toAbsolutePath().normalize();
        Path file = dir.resolve(path).normalize();
        // startsWith compares whole path components. With dir /srv/example, "../x.txt" normalizes
        // to /srv/x.txt and is rejected, an absolute /etc/x replaces dir in resolve and is
        // rejected, and "a/b.xlsx" passes as /srv/example/a/b.xlsx.
        if (!file.startsWith(dir)) {
            throw new JwtAuthenticationException("文件不在 files.dir 目录中:" + path);
        }
        return file.toString();
    }
}
