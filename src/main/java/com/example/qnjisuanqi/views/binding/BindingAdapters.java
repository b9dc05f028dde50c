/*
 * Maps a view binding, or a Mode plus the service that owns the bindings, to the BindingFacade
 * adapter for that layout. MODE1 uses the service's first binding and MODE2 uses its second. Any
 * null argument, unrecognised binding type or other mode yields null, so callers must null-check
 * the result.
 */
package com.example.qnjisuanqi.views.binding;

import androidx.viewbinding.ViewBinding;

import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;

/**
 * 绑定适配工厂：为不同 ViewBinding 或 Mode 提供统一的 BindingFacade 实现。
 */
public final class BindingAdapters {
    private BindingAdapters() {}

    /**
     * Chooses the adapter by the runtime type of a generic ViewBinding; any binding that is
     * neither layout type falls through to null.
     */
    public static BindingFacade getAdapter(ViewBinding binding) {
        if (binding == null) return null;
        if (binding instanceof FloatingLayout2Binding) {
            return new FloatingLayout2BindingAdapter((FloatingLayout2Binding) binding);
        } else if (binding instanceof FloatingLayoutBinding) {
            return new FloatingLayoutBindingAdapter((FloatingLayoutBinding) binding);
        }
        return null;
    }

    public static BindingFacade getAdapter(FloatingLayoutBinding binding) {
        return binding != null ? new FloatingLayoutBindingAdapter(binding) : null;
    }

    public static BindingFacade getAdapter(FloatingLayout2Binding binding) {
        return binding != null ? new FloatingLayout2BindingAdapter(binding) : null;
    }

    /**
     * 基于当前 Mode 从服务中获取对应的 Binding，并返回统一接口。
     */
    public static BindingFacade getAdapterForMode(Mode mode, NewFloatingWindowService service) {
        if (mode == null || service == null) return null;
        // Each branch delegates to the typed getAdapter overload, so a null binding from the
        // service still comes back as null.
        switch (mode) {
            case MODE1:
                return getAdapter(service.getBinding());
            case MODE2:
                return getAdapter(service.getBinding2());
            default:
                return null;
        }
    }
}
