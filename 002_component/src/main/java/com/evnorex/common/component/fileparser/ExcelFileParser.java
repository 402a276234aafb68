package com.evnorex.common.component.fileparser;

import java.util.Map;

/**
 * 只负责读文件，按行读取，不进行数据有效性校验
 * key 行号
 * value 读取的行内容，封装成对象
 */
public interface ExcelFileParser<T> {

    /**
     * 解析
     *
     * @return 行号到解析对象的映射
     */
    Map<Integer, T> parse(String filePath);
}
