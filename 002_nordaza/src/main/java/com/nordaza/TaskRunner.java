/*
 * Abstract subclass of AsyncTaskBase that adds nothing and keeps its three type parameters.
 */
package com.nordaza;

public abstract class TaskRunner<Params, Progress, Result> extends
    AsyncTaskBase<Params, Progress, Result> {
}
