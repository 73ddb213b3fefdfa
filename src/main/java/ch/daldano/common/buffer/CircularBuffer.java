package ch.daldano.common.buffer;

import ch.daldano.common.exceptions.ExceptionFactory;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

/**
 * A circular buffer.
 */
public class CircularBuffer<T> {
    
    private static final Logger logger = Logger.getLogger(CircularBuffer.class);
    
    private static final int DEFAULT_SIZE = 100;
    
    /**
     * Creates a CircularBuffer with infinite size - careful with its use or it may
     * easily loose control by eating all ressources of the vm
     */
    public static final int INFINITE_SIZE = -1;

    /**
     * One slot is always left empty, so equal cursors mean empty. A buffer of length 100 holds at
     * most 99 objects.
     */
    protected T[] internalBuffer;
    protected volatile int readCursor = 0;    // Point at next object to read.
    protected volatile int writeCursor = 0;   // Point at next object to write.
    /**
     * An infinite buffer doubles its array instead of blocking or failing on writes.
     */
    protected volatile boolean infiniteSize = false;
    protected boolean blockingWrite = true;   // Flag to turn on blocking writes.
    protected boolean finished = false; // Flag used by done() to indicate that
                                            // no more objects will be written.

    private volatile Object waitMonitor = new Object();

    /**
     * Empties the buffer.
     */
    public void clear() {
        synchronized (waitMonitor) {
            // Resetting finished lets a done buffer be reused. notifyAll wakes blocked writers,
            // which now have room.
            readCursor = writeCursor = 0;
            finished = false;
            waitMonitor.notifyAll();
        }
    }

    /**
     * Returns the number of Objects available to <code>read</code>.
     */
    public int getAvailable() {
        synchronized (waitMonitor) {
            return(available());
        }
    }

    /**
     * Returns the number of Objects that <code>write</code> can write
     * without the method blocking.
     */
    public int getSpaceLeft() {
        if (infiniteSize) return Integer.MAX_VALUE;
        synchronized (waitMonitor) {
            return(spaceLeft());
        }
    }

    /**
     * Returns the total size of the circular buffer. (for both written
     * and to write ObjectTs).
     * Beware, if the buffer has an infinite size, this will return
     * the current buffer max size.
     */
    public int getSize() {
        // The array length, one more than the objects it can hold.
        synchronized(waitMonitor) {
            return(internalBuffer.length);
        }
    }

    @SuppressWarnings("unchecked")
    private T [] createArray (int size) {
    	// The runtime type is Object[]; only the component type given to readMany() makes a typed
    	// array.
    	return (T[])new Object [size];
    }
    
    /**
     * Moves the live objects to the front of a doubled array. Length 4, read 3, write 1: slots 3
     * then 0 go to 0 and 1, and the cursors become read=0, write=2.
     */
    private void resize() {
        T newBuffer[] = createArray (internalBuffer.length * 2);
        // Taken before the cursors are reset, since it depends on them.
        int available = available();
        if(readCursor <= writeCursor) {
            int length = writeCursor - readCursor;
            System.arraycopy(internalBuffer, readCursor, newBuffer, 0, length);
        } else {
            int length1 = internalBuffer.length - readCursor;
            System.arraycopy(internalBuffer, readCursor, newBuffer, 0, length1);
            int length2 = writeCursor;
            System.arraycopy(internalBuffer, 0, newBuffer, length1, length2);
        }
        internalBuffer = newBuffer;
        readCursor = 0;
        writeCursor = available;
    }

    /**
     * Length 10, read 2, write 7 gives 10-1-5 = 4. Read 7, write 2 gives 7-2-1 = 4.
     */
    private int spaceLeft() {
        if(writeCursor < readCursor) {
            return(readCursor - writeCursor - 1);
        } else {
            return(internalBuffer.length - 1 - (writeCursor - readCursor));
        }
    }

    /**
     * Length 10, read 7, write 2 gives 10-5 = 5 objects.
     */
    private int available() {
        if(readCursor <= writeCursor) {
            return(writeCursor - readCursor);
        } else {
            return(internalBuffer.length - (readCursor - writeCursor));
        }
    }

    /**
     * Creates a new blocking CircularObjectBuffer with default buffer size.
     */
    public CircularBuffer() {
        this (DEFAULT_SIZE, true);
    }

    /**
     * Creates a new blocking CircularObjectBuffer with the given buffer size.
     */
    public CircularBuffer(int size) {
        this (size, true);
    }

    /**
     * Creates a new CircularObjectBuffer with default buffer size. Writes will block
     * if <code>blckingWrite</code> is set to <code>true</code>.
     */
    public CircularBuffer(boolean blockingWrite) {
        this (DEFAULT_SIZE, blockingWrite);
    }

    
    /**
     * Creates a new CircularObjectBuffer. Careful, this buffer can really be an
     * infinite buffer if you set size to infinite, so this means that if the write
     * and read speeds are not equals, this can eat all available memory on the system.
     * Writes will block if <code>blckingWrite</code> is set to
     * <code>true</code>. If <code>size</code> is <code>INFINITE_SIZE</code>,
     * then the write will never block.
     */
    public CircularBuffer(int size, boolean blockingWrite) {
    	// INFINITE_SIZE starts at DEFAULT_SIZE slots and grows on demand. Any other size is a
    	// fixed length holding size-1 objects.
    	if (size == INFINITE_SIZE) {
    		internalBuffer = createArray (DEFAULT_SIZE);
    		infiniteSize = true;
    	} else {
    		internalBuffer = createArray (size);
    		infiniteSize = false;
    	}
        this.blockingWrite = blockingWrite;
    }

    /**
     * Read a T from the circular buffer.
     * This call will block until a T is available.
     * if <code>done</code> has previously been called by the writer null
     * is returned
     */
    public T read() throws CircularBufferException {

        synchronized (waitMonitor) {
            int available = available();
            // Wakes every waiting thread, as readers and writers wait on the same monitor; each
            // checks again.
            if (available > 0) {             
                T result = internalBuffer[readCursor];
                readCursor++;
                if(readCursor == internalBuffer.length) readCursor = 0;
                
                // Notify any Thread blocked in a write that  can continue
                waitMonitor.notifyAll();
                
                return(result);
            } else {
            	// After done(), remaining objects are still returned; null comes only once the
            	// buffer is empty.
            	if (finished) {                   
                    return (null);
               	}
                try
                {
                	waitMonitor.wait();
                }
                catch(InterruptedException e)
                {
                	logger.error (e, e);
                }
                // Retries after waking. An interrupt is only logged, and the read waits again.
                return(read());
            }
        }
    }

    /**
     * Returns the next T, without removing it from the buffer.
     * If buffer is empty, the call returns null
     * @throws CircularBufferException
     */
    public T peekNext() throws CircularBufferException {
        synchronized (waitMonitor) {
            int available = available();
            if (available > 0) {                          
                // A written null also returns null here, which looks the same as an empty buffer.
                return internalBuffer [readCursor];
            } else {
                return (null);
            }
        }
    }

    /**
     * Reads all available Ts into a new array of the component type of <code>a</code>,
     * blocking until at least one T is available for reading or until the
     * buffer has been marked as done.
     * if <code>done</code> was previously called and the buffer is empty, null is returned.
     */
    public T[] readMany(T[] a) throws CircularBufferException {
        synchronized (waitMonitor) {
            int available = available();
            if (available > 0) {
                // The count is taken under the lock, so the reentrant read() calls below never
                // block. Only the component type of a is used.
                T[] retArray =(T[])Array.newInstance(a.getClass().getComponentType(), available);
                for(int i = 0; i < available; i++) {
                	retArray [i] = read ();
                }
                return (retArray);
            } else {
            	if (finished) {                    
                    return (null);
               	}
                try
                {
                	waitMonitor.wait();
                }
                catch(InterruptedException e)
                {
                	logger.error (e, e);
                }
                return(readMany(a));
            }
        }
    }

    /**
     * This method can be called to mark this buffer
     * done. After this method has been called all calls to write will fail with a
     * <code>CircularBufferException</code> and calls to read will return
     * null once the buffer is empty.
     */
    public void done() {
        synchronized (waitMonitor) {
            finished = true;
            // Notify any Thread blocked in a read that data is available and
            // it can continue.
            waitMonitor.notifyAll();
        }
    }
    
    /**
     * Write an entire array to the buffer.
     */
    public void write(T[] buf) throws CircularBufferException {
        write(buf, 0, buf.length);
    }
    
    /**
     * Write to the buffer, <code>len</code> objects from <code>buf</code>,
     * starting at <code>off</code>.
     *
     * If this buffer was set not to block on writes and there is less
     * space left in the buffer than len, a CircularBufferException is thrown.
     * After <code>done</code> has been called all calls to write will fail with a
     * <code>CircularBufferException</code> and calls to read will return null
     * once the buffer is empty.
     * @param     buf    The array to source Ts from.
     * @param     off    The offset in the array to read from.
     * @param     len    The number of Ts to write.
     */
    void write(T[] buf, int off, int len) throws CircularBufferException {

        synchronized (waitMonitor) {
            // A zero length writes nothing and does not check finished.
            if (len > 0) {
                if (finished)
                {
                    throw ExceptionFactory.getException(CircularBufferException.class, "CircularObjectBuffer.done() has been called, CircularObjectBuffer.write() failed.");
                }
            
                int spaceLeft = spaceLeft();
                // Doubles until the whole batch fits.
                while (infiniteSize && spaceLeft < len) {
                	resize ();
                	spaceLeft = spaceLeft();
                }

                // A non-blocking write fails without writing anything.
                if (!blockingWrite && spaceLeft < len)
                {
                    throw ExceptionFactory.getException(CircularBufferException.class, "CircularObjectBuffer is full; cannot write " + len + " Objects");
                }

                // A blocking write stores what fits now, then waits and recurses for the rest.
                int realLen = Math.min(len, spaceLeft);
                
                int firstLen = Math.min(realLen, internalBuffer.length - writeCursor);
                
                int secondLen = realLen - firstLen;
    
                int written = firstLen + secondLen;

                if (firstLen > 0) {
                    System.arraycopy(buf, off, internalBuffer, writeCursor, firstLen);
                }
                if (secondLen > 0) {
                    System.arraycopy(buf, off + firstLen, internalBuffer, 0, secondLen);
                    writeCursor = secondLen;
                } else {
                    writeCursor += written;
                }
                if(writeCursor == internalBuffer.length) writeCursor = 0;
                off += written;
                len -= written;
    
                // Notify any waiting reads that data is available
                if(written > 0)
                {
                    waitMonitor.notifyAll();
                }
            }
            
            // off and len now cover only the objects not yet written.
            if(len > 0)
            {
                try
                {
                    waitMonitor.wait();
                }
                catch(InterruptedException e)
                {
                    // Objects already written stay in the buffer.
                    throw ExceptionFactory.getException(CircularBufferException.class, "Sleep interupted");
                }
                write(buf, off, len);
            }
        }
    }

    /**
     * Write a single T of circular buffer.
     */
    public void write(T o) throws CircularBufferException {
        synchronized (waitMonitor) {
            if (finished)
            {
                throw ExceptionFactory.getException(CircularBufferException.class, "CircularObjectBuffer.done() has been called, CircularObjectBuffer.write() failed.");
            }
    
            int spaceLeft = spaceLeft();
            while (infiniteSize && spaceLeft < 1) {
            	resize ();
            	spaceLeft = spaceLeft();
            }
            
            if (!blockingWrite && spaceLeft < 1)
            {
                throw ExceptionFactory.getException(CircularBufferException.class, "CircularObjectBuffer is full; cannot write 1 Object");
            }
            // Infinite buffers always have room after resizing. The wait branch is reached only by
            // blocking, fixed-size buffers.
            if(spaceLeft > 0)
            {
                internalBuffer[writeCursor] = o;
                writeCursor++;
                if(writeCursor == internalBuffer.length) writeCursor = 0;
        
                // Notify any waiting reads that data is available
                waitMonitor.notifyAll();
            }
            else
            {
                try
                {
                    waitMonitor.wait();
                }
                catch(InterruptedException e)
                {
                    throw ExceptionFactory.getException(CircularBufferException.class, "Sleep interupted");
                }
                write(o);
            }
        }
    }
}
