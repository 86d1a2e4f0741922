/*
 * Callback with no arguments or result, run through execute().
 */
package pay.winner.cn.paylibrary.utils;

public interface Action {
    void execute();
}
