/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the configuration of an opened form: the plug-ins listed in its
 * metadata (filled by FormHost).
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {

    private final List<Plugin> plugins = new ArrayList<>();

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
