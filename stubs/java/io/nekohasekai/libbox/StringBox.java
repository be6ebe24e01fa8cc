// Stand-in for the libbox tunnel core, used so the app's code can run.
package io.nekohasekai.libbox;

public class StringBox {
    public String value;

    public StringBox(String value) {
        this.value = value;
    }
}
