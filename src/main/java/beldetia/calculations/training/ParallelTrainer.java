package beldetia.calculations.training;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Extends the future trainer to realize and manage parallel descriptor
 * calculations.
 * 
 *
 * @param <TT> the type of the items.
 * @param <CT> the type of the model.
 */

public class ParallelTrainer<TT, CT> extends FutureTrainer<TT, CT> {   
    
    /** descriptor thread management */
    protected transient BlockingQueue<Thread> threadQueue;
    /** descriptor model management */
    protected transient BlockingQueue<TrainingModel <TT>> modelQueue;
    
    /**
     * Construct a parallel trainer for the given algorithm and training model.
     *
     * @param algoritm the fitting algorithm to use.
     * @param descriptorMatrix storage format for the descriptors.
     * @param models descriptor model for every parallel calculation.
     */    
    public ParallelTrainer(FittingAlgorithm <CT> algoritm, 
            DescriptorMatrix descriptorMatrix, TrainingModel <TT>... models) {
        // The superclass model is set only with exactly one model. With several models,
        // descriptors come from modelQueue, and super.add would fail on the null model.
        super(algoritm, models.length == 1 ? models[0] : null, 
                descriptorMatrix);
        if (models.length != 1) {
            // Queue capacity equals the model count. The thread queue therefore blocks add once
            // that many descriptor threads are pending.
            threadQueue =  new ArrayBlockingQueue<Thread>(models.length);
            modelQueue = new ArrayBlockingQueue<TrainingModel <TT>>(
                    models.length);
            for (int i = 0; i < models.length; i++) {
                 try {
                    modelQueue.put(models[i]);
                } catch (InterruptedException e) {
                 }
            }
        } else {            
            threadQueue = null; 
            modelQueue = null; 
        }
    }
    
    /** 
     * Creates a trainer with a single model, without parallel descriptor
     * calculation.
     */
    protected ParallelTrainer(FittingAlgorithm <CT> algoritm, 
          DescriptorMatrix descriptorMatrix, TrainingModel <TT> model) {
        super(algoritm, model, descriptorMatrix);
        threadQueue = null; 
        modelQueue = null; 
    }

    /**
     * Wait until every running descriptor calculation finished.
     * @return the fitted model.
     */
    
    public CT getResults() {
        // Waits until all descriptor threads have removed themselves from the queue, so every row
        // is in the matrix before fitting starts.
        if (threadQueue != null) {
            while (!threadQueue.isEmpty()) {
                try {
                    Thread headOfThreadQueue = threadQueue.peek();
                    // The head thread might be removed from the queue before join.
                    if (headOfThreadQueue != null) {
                        headOfThreadQueue.join();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        return super.getResults();
    }
    
    public void add(final TT data, final double value) {
        if (threadQueue == null) {
            super.add(data, value);
        } else {
            // Cleared now because a row will be appended asynchronously by the thread below.
            result = null;
            try {
                final Thread thread = new Thread(new Runnable() {
                    public void run() {      
                        // take() blocks until a model is free, so each model is used by one thread
                        // at a time.
                        TrainingModel <TT> model = null;  
                        double[] descriptors = null;             
                        try {
                            // get descriptor model for this calculation
                            model = modelQueue.take();
                            // synchronization is needed because of multithread
                            synchronized (model) {
                                final TT processedData;
                                if (preprocessor != null) {
                                    processedData = preprocessor.preprocess(data);
                                } else {
                                    processedData = data;
                                }
                                descriptors = model.getDescriptors(processedData, false);
                            }
                            // insertRow and the matching value append must happen together so
                            // matrix rows and experimentalValues keep the same order.
                            synchronized (descriptorMatrix) {
                                if (descriptorMatrix.insertRow(descriptorMatrix.getRowCount(), 
                                        descriptors)) {
                                    ((FittingCalculation <CT>) longRunningTask).
                                    experimentalValues.add(value);
                                }
                            }
                        } catch (InterruptedException e) {
                            // this thread will be removed. next will work
                        } finally {
                            //drop descriptor model for this thread
                            if (model != null) {
                                try {
                                    // The model is always returned to the queue, even on failure,
                                    // or later adds would block forever.
                                    modelQueue.put(model);
                                } catch (InterruptedException e) {
                                    // excepted exception at interrupt
                                }
                            }
                            //remove from queue. this thread is finished
                            threadQueue.remove(Thread.currentThread());
                        }
                    }
                });
                // put() blocks while the queue is full, which limits the number of concurrent
                // descriptor threads.
                threadQueue.put(thread);
                thread.start();                
            } catch (InterruptedException e) {
                // occurs on interrupt. the thread is neither queued nor started
            }
        }
    }

    @Override
    public boolean add(final double[] descriptors, final double value) {
        return super.add(descriptors, value);
    }

    /** 
     * Delegates to this.descriptorMatrix.getRowCount() 
     * @return descrtiptor matrix row number  
     */
    
    public int getMatrixRowCount() {
        return descriptorMatrix.getRowCount();
    }

    /** 
     * Delegates to this.descriptorMatrix.getColumnCount()
     * @return descriptor matrix column number 
     */
    
    public int getMatrixColumnCount() {
        return descriptorMatrix.getColumnCount();
    }
}
