/*
 * Builds, for every ScreenType and each of the four modes, a creator that yields a
 * ScreenModeProfile sized by a per-type scale factor. getRegistry keys each type's code() to an
 * EnumMap of four creators, and each creator runs build only when create() is called. build starts
 * from the service default profile, sets minimum width and height through static calls on
 * ScreenModeProfile rather than on that profile, then writes six area profiles scaled from the
 * base constants.
 */
package com.example.qnjisuanqi.views.screens.providers;

import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.views.screens.AreaProfile;
import com.example.qnjisuanqi.views.screens.AreaType;
import com.example.qnjisuanqi.views.screens.ScreenModeProfile;
import com.example.qnjisuanqi.views.screens.ScreenType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * ProvidersRegistry
 *
 * 为每种屏幕种类 x 4 种模式 生成 Provider 功能实例（ScreenModeProfile）
 *
 * 折叠屏、平板 1.4x，其余 1.0x
 */
public final class ProvidersRegistry {

    public interface ProviderCreator {
        ScreenModeProfile create();
    }

    // 基准常量
    private static final int BASE_POP = 30;
    private static final int BASE_SETTING_BAR_H = 30;
    private static final int BASE_SETTING_BTN = 45;
    private static final int BASE_TEXT_START_H = 40;
    private static final int BASE_TEXT_RUNNING_H = 80;

    // 缩放因子
    private static float scaleFor(ScreenType t){
        // FOLDABLE falls through to TABLET, so both get 1.4 and every other type keeps 1.0.
        switch(t){
            case FOLDABLE:
            case TABLET: return 1.4f;
            default: return 1.0f;
        }
    }

    private static int scaleValue(int value, float factor){
        // Rounds to the nearest int, e.g. 45 × 1.4 gives 63 and 30 × 1.4 gives 42.
        return Math.round(value * factor);
    }

    private static ScreenModeProfile build(ScreenType type, Mode mode){
        float f = scaleFor(type);
        ScreenModeProfile p = ScreenModeProfile.defaultProfileForService();

        // 按模式设置缩放后的最小尺寸
        switch (mode) {
            case MODE1:
                ScreenModeProfile.setMinWidthDp(scaleValue(260, f));
                ScreenModeProfile.setMinHeightDp(scaleValue(110, f));
                break;
            case MODE2:
                ScreenModeProfile.setMinWidthDp(scaleValue(260, f));
                ScreenModeProfile.setMinHeightDp(scaleValue(150, f));
                break;
            case MODE3:
            case MODE4:
                // On a tablet this gives 63 wide by 336 high.
                ScreenModeProfile.setMinWidthDp(scaleValue(45, f));
                ScreenModeProfile.setMinHeightDp(scaleValue(240, f));
                break;
            default:
                break;
        }

        // 依据缩放因子计算各区域尺寸
        int popSize = scaleValue(BASE_POP, f);
        int settingBarH = scaleValue(BASE_SETTING_BAR_H, f);
        int settingBtn = scaleValue(BASE_SETTING_BTN, f);
        int textStartH = scaleValue(BASE_TEXT_START_H, f);
        int textRunningH = scaleValue(BASE_TEXT_RUNNING_H, f);

        // 写入各区域默认 profile
        p.set(AreaType.SETTING_BAR, new AreaProfile(settingBarH, 0));
        p.set(AreaType.MAIN_WINDOW, new AreaProfile(0, 0));
        p.set(AreaType.MAIN_SETTING_BUTTON, new AreaProfile(settingBtn, settingBtn));
        p.set(AreaType.MAIN_TEXT_START, new AreaProfile(textStartH, 0));
        p.set(AreaType.MAIN_TEXT_RUNNING, new AreaProfile(textRunningH, 0));
        p.set(AreaType.POP_WINDOW, new AreaProfile(popSize, popSize));

        return p;
    }

    // 暴露注册表：按屏幕种类代码和模式获取 Provider
    public static Map<Integer, EnumMap<Mode, ProviderCreator>> getRegistry(){
        // A new map is built on each call; nothing is cached between calls.
        Map<Integer, EnumMap<Mode, ProviderCreator>> reg = new HashMap<>();

        for(ScreenType t : ScreenType.values()){
            EnumMap<Mode, ProviderCreator> map = new EnumMap<>(Mode.class);
            map.put(Mode.MODE1, new ProviderCreator(){
                // Each create() call runs build again for the captured type and mode.
                public ScreenModeProfile create(){ return build(t, Mode.MODE1); }
            });
            map.put(Mode.MODE2, new ProviderCreator(){
                public ScreenModeProfile create(){ return build(t, Mode.MODE2); }
            });
            map.put(Mode.MODE3, new ProviderCreator(){
                public ScreenModeProfile create(){ return build(t, Mode.MODE3);}
            });
            map.put(Mode.MODE4, new ProviderCreator(){
                public ScreenModeProfile create(){ return build(t, Mode.MODE4);}
            });
            // If two types share a code, the later one in values() order replaces the earlier map.
            reg.put(t.code(), map);
        }
        return reg;
    }
}
