/*
 * WebBridge stub: the no-argument method does nothing and the Map method returns false.
 */
package app.ui;

import java.util.Map;

class NullBridge implements WebBridge {

    @Override
    public void ˊ() {
        // Do nothing
    }

    @Override
    public boolean ॱ(Map<String, String> params) {
        return false;
    }
}
