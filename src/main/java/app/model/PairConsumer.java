package app.model;

/**
 * 表示接受两个参数且不返回结果的操作。
 * @param <T> 第一个参数的类型
 * @param <U> 第二个参数的类型
 */
@FunctionalInterface
public
interface PairConsumer<T, U> {

    /**
     * 作用于给定的参数
     * @param input1 第一个输入参数
     * @param input2 第二个输入参数
     */
    void accept(T input1, U input2);
    
}
