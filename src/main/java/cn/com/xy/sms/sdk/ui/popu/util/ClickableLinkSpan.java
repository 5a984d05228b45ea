/*
 * A text span that, when tapped, runs a configured action and draws itself according to its
 * pressed state. A tap is ignored if params sets "isClickAble" to "false". Otherwise the JSON
 * action and params go through ParseManager.getRecogniseActionConfig, and the result is passed to
 * DuoquUtils. LinkTouchMovementMethod toggles the pressed flag through setPressed, which changes
 * the color and underline.
 */
package cn.com.xy.sms.sdk.ui.popu.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.com.xy.sms.sdk.util.DuoquUtils;
import cn.com.xy.sms.util.ParseManager;

import java.util.Map;

import org.json.JSONObject;

public class ClickableLinkSpan extends ClickableSpan {

    private boolean      pressed;
    private boolean      underlineAlways;
 
    private int          normalColor   = 0;
    private int          pressedColor  = 0;
    private Map<String, String> params = null;
    
    private JSONObject action;
    
    private boolean clicking = false;
    

    public ClickableLinkSpan() {
    }

    private ClickableLinkSpan(int normalColor, int pressedColor, JSONObject action, Map<String,String> params) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        this.action = action;
        this.params = params;
    }
    
    public ClickableLinkSpan(JSONObject action, Map<String,String> params) {
        
        this.action = action;
        this.params = params;
    }

    /**
     * A zero argument leaves that color unchanged, so zero acts as "not set".
     */
    public final void setColors(int normal, int pressed) {
        if (normal != 0) {
            this.normalColor = normal;
        }
        if (pressed != 0) {
            this.pressedColor = pressed;
        }
    }

    public final void setUnderlineAlways(boolean underline) {
        this.underlineAlways = underline;
    }

    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void onClick(View widget) {
    	try {
            // Appending "" turns a null value into "null", so only the text "false" in any case
            // blocks the click. An exception here is swallowed and the click goes ahead.
            if(params != null && params.containsKey("isClickAble") && "false".equalsIgnoreCase(params.get("isClickAble")+"")) {
                return ;
            }
        } catch(Exception e) {
        }
        try {
            ViewUtil.clearSpan();
            // A click that arrives while this span is still inside the action call returns at
            // once. The finally block resets the flag even if the action throws, so later clicks
            // still work.
            if(clicking) {
                return;
            }
            clicking = true;
            Context mcontext = widget.getContext();
            // An Activity context goes to doAction and any other context goes to doActionContext.
            if(mcontext instanceof Activity ) {
                DuoquUtils.doAction((Activity) mcontext, ParseManager.getRecogniseActionConfig(action, params), params);
            }else{
                DuoquUtils.doActionContext(mcontext, ParseManager.getRecogniseActionConfig(action, params), params);
            }
        } catch (Throwable e) {
        } finally {
            clicking = false;
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Colors apply only when both are non-zero. For example, after setColors(0, red) the
        // normal color stays 0, so the paint keeps the color that super set.
        if (pressedColor != 0 && normalColor != 0) {
            ds.setColor(pressed ? pressedColor : normalColor);
        }
        // Without underlineAlways, the underline shows only while the span is pressed.
        if (underlineAlways) {
            ds.setUnderlineText(true);
        } else {
            ds.setUnderlineText(pressed);
        }
    }
}
