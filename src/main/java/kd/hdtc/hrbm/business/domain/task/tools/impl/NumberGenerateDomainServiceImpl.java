/*
 * Turns each source number into a map of named numbers by applying every function that getMulFunc
 * returns. The outer map keeps the input set's iteration order.
 */
package kd.hdtc.hrbm.business.domain.task.tools.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.hdtc.hrbm.business.domain.task.tools.INumberGenerateDomainService;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 按子类给出的规则（编码名 -> 由源编码得出编码的函数）生成编码
 */
public abstract class NumberGenerateDomainServiceImpl implements INumberGenerateDomainService {

    @Override
    public Map<String, Map<String, String>> generateMulBySourceNumber(Set<String> sourceNumbers) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>(16);
        // A null set yields an empty map rather than an exception.
        if (sourceNumbers == null) {
            return result;
        }
        // The rules are fetched once per call and shared by all source numbers.
        Map<String, Function<String, String>> mulFunc = getMulFunc();
        for (String sourceNumber : sourceNumbers) {
            // Empty source numbers are skipped and get no entry in the result.
            if (StringUtils.isEmpty(sourceNumber)) {
                continue;
            }
            Map<String, String> numberMap = new LinkedHashMap<>(mulFunc.size());
            // Example: with the tab rule, hrpi_education maps to {tab=hspm_education_tab}.
            mulFunc.forEach((name, func) -> numberMap.put(name, func.apply(sourceNumber)));
            result.put(sourceNumber, numberMap);
        }
        return result;
    }

    /**
     * @return 编码名 -> 由源编码得出编码的函数
     */
    protected abstract Map<String, Function<String, String>> getMulFunc();
}
