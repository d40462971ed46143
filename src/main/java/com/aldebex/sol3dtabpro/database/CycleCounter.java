/*
 * Counts up to a limit. Each advance adds one and stops at the limit, and setLimit or reset sets
 * the count back to zero.
 */
package com.aldebex.sol3dtabpro.database;

public class CycleCounter
{

    private int limit = 0;
    private int count = 0;


    public CycleCounter(final int initialLimit)
    {
        setLimit(initialLimit);
    }

    public CycleCounter()
    {
        this(0);
    }


    public int getCount()
    {
        return count;
    }

    public boolean advance()
    {
        if (count == limit)
            return false;

        ++count;
        if (count > limit)
            count = limit;

        return count == limit;
    }

    public boolean isComplete()
    {
        return (count == limit);
    }

    /**
     * Wraps to zero when the limit is reached. With a limit of 3, successive calls return false,
     * false, true, and then the cycle starts over; with a limit of 0, every call returns true.
     */
    public boolean advanceAndRepeat()
    {
        advance();
        if (isComplete())
        {
            reset();
            return true;
        }

        return false;
    }

    public void setLimit(int newLimit)
    {
        limit = newLimit;
        count = 0;
    }

    public void reset()
    {
        setLimit(limit);
    }
}
