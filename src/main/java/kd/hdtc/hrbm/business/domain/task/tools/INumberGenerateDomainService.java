package kd.hdtc.hrbm.business.domain.task.tools;

import java.util.Map;
import java.util.Set;

/**
 * 生成表单编码
 */
public interface INumberGenerateDomainService {

    /**
     * 按源编码生成多个编码
     *
     * @param sourceNumbers 源编码
     * @return 源编码 -> (编码名 -> 生成的编码)
     */
    Map<String, Map<String, String>> generateMulBySourceNumber(Set<String> sourceNumbers);
}
