/*
 * Runs a Task over a list of inputs, either one by one in the caller's thread (map) or
 * concurrently on a fixed thread pool (pmap and futureMap). Futures are listed in input order.
 * futureMap shuts the pool down after submitting, so one mapper serves a single parallel batch,
 * and later submissions are rejected by the executor.
 */
package com.alvilin.util;

import com.alvilin.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskMapper<InputType, OutputType> {
	public interface Task<InputType, OutputType> {
		public OutputType _execute(InputType x) throws Exception;
	}

	private ExecutorService es;

	public TaskMapper() {
		this(10);
	}

	/**
	 * Creates nThreads worker threads, or 10 through the no-argument constructor.
	 */
	public TaskMapper(int nThreads) {
		es = Executors.newFixedThreadPool(nThreads);
	}

	@Override
	protected void finalize() throws Throwable {
		// Shuts the pool down if the mapper is reclaimed without shutdown having been called.
		if (!es.isShutdown()) {
			es.shutdown();
		}
		super.finalize();
	}

	public void shutdown() {
		es.shutdown();
	}

	public Future<OutputType> call(final Task<InputType, OutputType> task, final InputType input) {
		return es.submit(new Callable<OutputType>() {
			@Override
			public OutputType call() throws Exception {
				return task._execute(input);
			}
		});
	}

	public List<Future<OutputType>> futureMap(Task<InputType, OutputType> task, List<InputType> inputs) {
		List<Future<OutputType>> fs = new ArrayList<Future<OutputType>>(inputs.size());
		for (InputType input : inputs) {
			fs.add(call(task, input));
		}
		shutdown();
		return fs;
	}

	public List<OutputType> pmap(Task<InputType, OutputType> task, List<InputType> inputs)
	        throws InterruptedException, ExecutionException {
		List<OutputType> out = new ArrayList<OutputType>(inputs.size());
		for (Future<OutputType> f : futureMap(task, inputs)) {
			try {
				// f.get() blocks until that task finishes. A failed or interrupted task is logged
				// and skipped, so out can be shorter than inputs and its positions then no longer
				// match the inputs.
				out.add(f.get());
			} catch (ExecutionException | InterruptedException e) {
				Log.e(e);
			}
		}
		return out;
	}

	public List<OutputType> map(Task<InputType, OutputType> task, List<InputType> inputs) throws Exception {
		List<OutputType> out = new ArrayList<OutputType>(inputs.size());
		for (InputType input : inputs) {
			// Any exception from a task stops the loop and propagates to the caller.
			out.add(task._execute(input));
		}
		return out;
	}
}
