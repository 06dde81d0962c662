/*
 * Parses one link clause into a field, an operator and either a literal value or a reference to a
 * parent field, optionally with a conversion method. fillParam replaces the reference with the
 * parent records' values, converting them through a lookup entity when a method is named, and
 * buildQFilter then turns the current state into a QFilter. Parsing happens in the constructor, so
 * a malformed clause fails when it is created.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class QueryConditionFieldExplainBo implements Cloneable {

    private final static IBaseCommonDomainService baseCommonDomainService = ServiceFactory.getService(IBaseCommonDomainService.class);

    /**
     * 关联条件中，条件值的正则表达式
     */
    private final static String CURRENT_PARAM_PATTERN_STR = "#\\{\\$(.*?)\\}";

    /**
     * Group 1 is the text between "#{$" and the first "}" that follows, so "#{$person.id}" yields
     * "person.id".
     */
    private final static Pattern CURRENT_PARAM_PATTERN = Pattern.compile(CURRENT_PARAM_PATTERN_STR);

    private final String condition;

    /**
     * Only stored and returned by its getter; parsing and filtering do not use it.
     */
    private String bloodRelationNumber;

    private String field;

    private String symbol;

    private String valueExp;

    /**
     * Set only when the value references a parent field; it stays null for literal clauses, which
     * is how fillParam tells the two apart.
     */
    private String parentFiled;

    private String specialMethod;

    /**
     * A quote-stripped string for literal clauses, a list of quote-stripped values for literal in
     * clauses, or a list of values after fillParam for linked ones.
     */
    private Object value;

    public QueryConditionFieldExplainBo(String condition, String bloodRelationNumber) {
        this.bloodRelationNumber = bloodRelationNumber;
        this.condition = condition;
        init();
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getParentFiled() {
        return parentFiled;
    }

    public String getSpecialMethod() {
        return specialMethod;
    }

    /*
     * 解析条件，解析出字段、符号、值
     *
     */
    public void init() {
        // A null or empty clause is rejected.
        if (StringUtils.isEmpty(this.condition)) {
            String errorMsg = ResManager.loadKDString("关联条件解析错误，请检查", "QueryConditionFieldExplainBo_0", "hdtc-hrbm-business");
            throw new HRDBSBizException(errorMsg);
        }
        symbol = "=";
        // The spaces around " in " keep field names that contain "in" from switching the operator.
        if (condition.contains(" in ")) {
            symbol = "in";
        }
        // "status = '1'" splits into field "status" and value expression "'1'". A clause without
        // the separator yields one part and get(1) throws; extra separators are ignored beyond the
        // first two parts.
        List<String> fieldList = Splitter.on("in".equals(symbol) ? " in " : symbol).trimResults().splitToList(condition);
        this.field = fieldList.get(0);
        this.valueExp = fieldList.get(1);
        // Any "$" marks a parent reference, and the operator becomes "in" because fillParam
        // supplies a list.
        if (this.valueExp.contains("$")) {
            // 存在值关联
            symbol = "in";
            String parentFiledSource = extractConditionContent(valueExp, CURRENT_PARAM_PATTERN);
            // A "$" without a matching "#{$...}" is a parse error.
            if (StringUtils.isEmpty(parentFiledSource)) {
                String errorMsg = ResManager.loadKDString("关联条件解析错误，请检查", "QueryConditionFieldExplainBo_0", "hdtc-hrbm-business");
                throw new HRDBSBizException(errorMsg);
            }
            // 判断是否特殊字段
            if (parentFiledSource != null && StringUtils.isNotEmpty(parentFiledSource) && parentFiledSource.contains("&")) {
                // 特殊字段处理
                // 格式为parentFiled&specialMethod，parentFiled为从源实体获取的字段，specialMethod形如person_to_employee
                if (!parentFiledSource.contains("_to_")) {
                    String errorMsg = ResManager.loadKDString("关联条件解析错误，请检查", "QueryConditionFieldExplainBo_0", "hdtc-hrbm-business");
                    throw new HRDBSBizException(errorMsg);
                }
                String[] conditionArr = parentFiledSource.split("&");
                this.parentFiled = conditionArr[0];
                this.specialMethod = conditionArr[1];

            } else if (StringUtils.isNotEmpty(parentFiledSource)) {
                this.parentFiled = parentFiledSource;
            }
        } else if ("in".equals(symbol)) {
            // Parentheses and single quotes are removed and the rest is split on commas, so
            // "('1','2')" becomes the list ["1", "2"].
            this.value = Splitter.on(",").trimResults().splitToList(valueExp.replaceAll("[()']", ""));
        } else {
            // All single quotes are removed, so "'1'" becomes the string "1".
            this.value = valueExp.replaceAll("'", "");
        }
    }

    /**
     * 填充值数据
     */
    public void fillParam(DynamicObject[] parentDataArr) {
        // Literal clauses keep their parsed value; only linked clauses are overwritten, and they
        // are overwritten on every call.
        if (StringUtils.isNotEmpty(this.parentFiled)) {
            // One entry per parent record, keeping duplicates and nulls.
            List<Object> parentData = Arrays.stream(parentDataArr).map(data -> data.get(this.parentFiled)).collect(Collectors.toList());
            this.value = parentData;
            specialDeal();
        }
    }

    /**
     * 特殊字段处理，按specialMethod将值转换为目标实体的字段值
     */
    private void specialDeal() {
        // With no method, or with a method not listed below, the parent values are used unchanged.
        if (StringUtils.isEmpty(this.specialMethod)) {
            return;
        }
        switch (this.specialMethod) {
            case "person_to_employee":
                specialDealFromErmanFile("person", "employee.id");
                break;
            case "person_to_depemp":
                specialDealFromErmanFile("person", "depemp.id");
                break;
            case "employee_to_depemp":
                specialDealFromErmanFile("employee", "depemp.id");
                break;
            case "person_to_bosuser":
                specialDealBosUser("person", "user");
                break;
            default:
                break;
        }
    }

    private void specialDealFromErmanFile(String fromField, String targetField) {
        specialDealData(fromField, targetField, "hspm_ermanfile");
    }

    private void specialDealBosUser(String fromField, String targetField) {
        specialDealData(fromField, targetField, "hrpi_personuserrel");
    }

    /**
     * Queries the lookup entity for rows whose fromField is in the current value list and replaces
     * the value with each row's targetField. For person ids [1, 2], person_to_employee yields the
     * employee.id of every hspm_ermanfile row for those persons, so one person can contribute
     * several values.
     */
    private void specialDealData(String fromField, String targetField, String entityNumber) {
        String queryStr = Joiner.on(",").join(ImmutableList.of(fromField, targetField));
        DynamicObject[] queryDyArray = baseCommonDomainService.queryByFilter(entityNumber, queryStr, new QFilter(fromField, "in", value).toArray());
        if (HDTCArrayUtils.isEmpty(queryDyArray)) {
            // With no matching rows, the value becomes an empty list instead of keeping the parent
            // values.
            this.value = new ArrayList<>();
            return;
        }
        this.value = Arrays.stream(queryDyArray).map(data->data.get(targetField)).collect(Collectors.toList());
    }

    /**
     * 根据条件构建过滤条件
     */
    QFilter buildQFilter() {
        // Package-private and built from current state; linked clauses need fillParam first, or
        // their value is still null.
        return new QFilter(field, symbol, value);
    }

    /**
     * 使用指定的正则表达式提取出第一组匹配内容。
     * <p>
     * 该方法接受两个参数：获取的内容字符串和编译后的正则表达式模式。它会在内容中使用该正则表达式进行搜索，
     * 并返回第一组匹配内容的字符串。如果传入的内容字符串为null或空，则方法返回null。
     * </p>
     *
     * @param content 要处理的内容字符串，可能包含要提取的内容的字符串。
     * @param pattern 编译后的正则表达式模式，用于在内容字符串中搜索匹配项。
     * @return 返回内容字符串中与第一个匹配组匹配的字符串，如果未找到则返回null。
     */
    private static String extractConditionContent(String content, Pattern pattern) {
        if (content == null || content.isEmpty()) {
            return null;
        }

        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    public String getBloodRelationNumber() {
        return bloodRelationNumber;
    }

}
