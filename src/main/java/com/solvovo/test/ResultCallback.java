package com.solvovo.test;

/**
 * Implemented by lambdas in OtaAutoTester that turn each result into an MQTT response.
 */
public interface ResultCallback {
    /**
     * 测试结果回调
     *
     * @param result        测试结果，0表示成功，非0表示失败
     * @param technicalDesc 测试命令的详细描述
     */
    void result(int result, String technicalDesc);

}
