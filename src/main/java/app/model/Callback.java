package app.model;

/**
 * 代表一个回调的操作，它接受一个参数且不返回结果。
 * <p>该功能类似于 java.util.function.Consumer。
 * @param <T> 参数的类型
 */
public
interface Callback<T> {

    /**
     * 作用于给定的参数
     * @param object 给定的参数
     */
    void accept(T object);
    
}
