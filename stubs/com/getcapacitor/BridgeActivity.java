// Stand-in for Capacitor's BridgeActivity (the web-shell framework, not to be had here). It
// creates the registered plug-ins, puts a WebView in as the web layer's place, and routes the
// web layer's calls to the plug-ins' @PluginMethod methods.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    public final Map<String, Plugin> plugins = new LinkedHashMap<>();
    public WebView webView;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin info = pluginClass.getAnnotation(CapacitorPlugin.class);
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.put(info != null ? info.name() : pluginClass.getSimpleName(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("插件创建失败: " + pluginClass.getName(), e);
            }
        }
        webView = new WebView(this);
        setContentView(webView);
    }

    /** The web layer's call of a plug-in method; the answer arrives in the returned call. */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(methodName, options);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("插件不存在: " + pluginName);
            return call;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("方法不存在: " + pluginName + "." + methodName);
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
        return call;
    }
}
