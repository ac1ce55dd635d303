/*
 * Creates a workbench extension plugin by class name through reflection, loading the class with
 * this class's loader and calling its no-argument constructor. A missing class or a failed
 * construction raises KDBizException. A class that does not implement IWfManualExtService gives
 * null.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;

/**
 * 手工核销工作台扩展插件工厂
 */
public class WfPluginFactory {

    /**
     * 按类名创建工作台扩展插件，类未实现IWfManualExtService时返回空
     */
    public static IWfManualExtService getWfManualExtPlugin(String className) {
        Class<?> clazz;
        try {
            // Passing true runs the class's static initializers when it loads.
            clazz = Class.forName(className, true, WfPluginFactory.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new KDBizException(String.format("plugin %s not found.", className));
        }
        // Checked before construction, so a class of the wrong type is never instantiated.
        if (!IWfManualExtService.class.isAssignableFrom(clazz)) {
            return null;
        }
        try {
            // Needs a no-argument constructor. If it is missing or inaccessible, or if it throws,
            // the catch below handles it.
            return (IWfManualExtService) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format("plugin %s create failed: %s", className, e.getMessage()));
        }
    }
}
