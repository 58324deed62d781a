package editor;

import java.util.List;

import model.ButtonInfo;

/**
 * 虚拟按键编辑器的回调
 */
public interface EditCallbacks {

    interface EditListener {
        /**
         * @param confirmed true 为确认，false 为取消
         * @param buttons 编辑后的按键列表
         */
        void onFinish(boolean confirmed, List<ButtonInfo> buttons);
    }
}
