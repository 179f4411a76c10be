package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.x509.rest.common.core.IService;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs tasks on worker threads that hold the model's crypto context.
 */
public interface ITaskManager extends IService {

    <T> Future<T> submitServiceTask(Callable<T> aTask);
}
