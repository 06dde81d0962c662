/*
 * Common constant interface of the salary (swc) case-rule handles and operate services, which
 * implement it to share its constants. None is shared yet.
 */
package kd.hdtc.hrbm.common.constant.swc;

/**
 * @desc: 薪酬基础常量
 */
public interface SWCBaseConstants {
}
