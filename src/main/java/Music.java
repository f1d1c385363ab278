/**
 * Steps through a looping sequence of values, one step every ticksPerStep updates.
 */
public final class Music
{
    /**
     * Holds the sequence value at the current step; start sets it at once, so it is valid before
     * the first update.
     */
    public int position;
    private byte[] sequence;
    private int ticksPerStep;
    private int step;
    private int ticks;

    public void start(byte[] sequence, int ticksPerStep, int firstStep)
    {
        this.sequence = sequence;
        this.ticksPerStep = ticksPerStep;
        step = firstStep;
        ticks = 0;
        position = sequence[step];
    }

    public void update()
    {
        // With ticksPerStep 3 the step advances on every third update, and past the last index it
        // wraps to 0, so the sequence loops.
        if(++ticks < ticksPerStep)
            return;
        ticks = 0;
        if(++step >= sequence.length)
            step = 0;
        position = sequence[step];
    }
}
