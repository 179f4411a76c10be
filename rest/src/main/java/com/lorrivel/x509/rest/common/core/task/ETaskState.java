/*
 * Four task states; ITask's markAsNew and markAsInQueue set the first two.
 */
package com.lorrivel.x509.rest.common.core.task;

public enum ETaskState {
    NEW,
    IN_QUEUE,
    ACTIVE,
    COMPLETE
}
