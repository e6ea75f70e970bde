/*
 * Turns 16-bit little-endian PCM, mono or stereo, into stereo 16-bit output. At 44100 Hz each
 * frame runs through recursive two-section filter banks per channel; other rates pass through.
 * setEnabled only sets the fade direction, and the wet/dry blend moves by 1/128 per filtered
 * frame, so toggling fades over 128 frames. Filter state persists across process calls, so
 * consecutive buffers of one stream should use the same instance.
 */
package app.audio;

/**
 * Stereo IIR filter for 16-bit PCM at 44100 Hz, faded in and out when toggled.
 */
public class AudioFilter {
    private boolean enabled = false;
    private double blend = 0.0;
    /**
     * Per-frame fade direction, applied at half size in updateBlend; negative fades toward the dry
     * input.
     */
    private double step = -1.0/64;

    // Not used by the filter.
    private double[][] scratch = new double[8][2];
    private double[] coefsA = { 0.0283203125, 0.5767211914062500, 0.0490112304687500, 0.3620605468750000 };
    private double[] coefsB = { -1.4140625000000000, -1.4140625000000000, -1.3896484375000000, -1.2216796875000000 };
    private double outGain = 0.51f;

    /**
     * Hand-off fields: process writes inputL and inputR, and processSamples reads them and writes
     * outputL and outputR.
     */
    private double inputL, inputR;
    private double outputL, outputR;
    /**
     * Two delay values per section. One filter-bank call uses rows off and off + 2, so rows 0 to 7
     * serve offsets 0, 1, 4 and 5.
     */
    private double[][] stateL = new double[8][2];
    private double[][] stateR = new double[8][2];
    private double[] coefsL = { 0.0281372070312500, 0.0283203125000000, 0.4505004882812500, 0.5037231445312500 };
    private double[] feedbackL = { -1.8237304687500000, -0.7611694335937500, -1.5189208984375000, -0.7038574218750000 };
    private double[] coefsR = { 0.0357055664062500, 0.0360717773437500, 0.5506591796875000, 0.6237792968750000 };
    private double[] feedbackR = { -1.8172607421875000, -0.7599487304687500, -1.3674316406250000, -0.6415405273437500 };
    private double decayLeft = 0.94f;
    private double mixRatio = 0.38f;

    /**
     * Runs value through two cascaded sections using stateR rows off and off + 2 and coefficients
     * off / 2 and off / 2 + 1. Offsets 0 and 1 share coefficient pair 0 and 1 but have separate
     * rows, so the left and right inputs share coefficients while keeping separate history.
     * Offsets 4 and 5 use pair 2 and 3.
     */
    private double filterBankR(int off, double value) {
        double temp1, temp2;
        temp1 = stateR[off][0]; temp2 = coefsR[off / 2] * temp1 + stateR[off][1];
        stateR[off][1] = temp2; value = value - temp2 + feedbackR[off / 2] * temp1;
        stateR[off][0] = value * coefsR[off / 2] + temp1;
        temp1 = stateR[off + 2][0]; temp2 = coefsR[off / 2 + 1] * temp1 + stateR[off + 2][1];
        stateR[off + 2][1] = temp2; value = value - temp2 + feedbackR[off / 2 + 1] * temp1;
        stateR[off + 2][0] = value * coefsR[off / 2 + 1] + temp1;
        return value;
    }

    /**
     * Same indexing as filterBankR, but on stateL, coefsL and feedbackL. Each section passes on
     * its state-derived term temp2 rather than the updated input.
     */
    private double filterBankL(int off, double value) {
        double temp1, temp2;
        temp1 = stateL[off][0]; temp2 = coefsL[off / 2] * temp1 + stateL[off][1];
        stateL[off][1] = temp2; stateL[off][0] = (value - temp2 + feedbackL[off / 2] * temp1) * coefsL[off / 2] + temp1;
        value = temp2;
        temp1 = stateL[off + 2][0]; temp2 = coefsL[off / 2 + 1] * temp1 + stateL[off + 2][1];
        stateL[off + 2][1] = temp2; stateL[off + 2][0] = (value - temp2 + feedbackL[off / 2 + 1] * temp1) * coefsL[off / 2 + 1] + temp1;
        return temp2;
    }

    private boolean isActive() { return enabled; }

    private void setTarget(boolean active) { step = active ? 1.0/64 : -1.0/64; enabled = active; }

    private void snapBlend() { blend = enabled ? 1.0 : 0.0; }

    /**
     * Moves blend by step * 0.5 = 1/128 per call and clamps it to [0, 1], so starting from 0, 128
     * calls reach 1.0.
     */
    private void updateBlend() {
        double blend0 = blend + step * 0.5;
        if (blend0 > 1.0) { blend0 = 1.0; } else if (blend0 < 0.0) { blend0 = 0.0; }
        blend = blend0;
    }

    /**
     * Builds the left and right wet signals from the bank outputs plus one cross term: the
     * left-derived part is added and the right-derived part subtracted. That same cross term feeds
     * both outputs. Each output is wet * blend + dry * (1 - blend), so a blend of 0 returns the
     * input unchanged.
     */
    private void processSamples() {
        double value, temp, cross;
        updateBlend();
        value = inputL;
        temp  = filterBankL(0, value);
        temp += filterBankR(4, value) * mixRatio;
        cross = filterBankL(4, decayLeft * filterBankR(0, value));

        double valueR = inputR;
        double tempR = filterBankL(1, valueR);
        tempR += mixRatio * filterBankR(5, valueR);
        cross -= filterBankL(5, decayLeft * filterBankR(1, valueR));

        outputL   = (temp + cross) * blend + (1.0 - blend) * value;
        outputR   = (cross + tempR) * blend + (1.0 - blend) * valueR;
    }
    /**
     * length is an end index in buffer, not a byte count, and is clamped to buffer.length. Output
     * is always stereo, so mono input doubles in size: off 0 and length 4 of mono data give 8
     * bytes.
     */
    public byte[] process(byte[] buffer, int off, int length,
                          int sampleRate, int channels) {
        if (length > buffer.length) length = buffer.length;
        byte[] result = new byte[(length - off) * (channels == 2 ? 1 : 2)];
        int i = 0;

        for (; off < length; ) {
            short sample_l, sample_r;
            if (channels == 2) {
               // Little-endian 16-bit: the high byte keeps its sign through the shift, while the
               // low byte is masked so it stays unsigned.
               sample_l = (short) ((buffer[off+1] << 8) | (buffer[off+0] & 0xff));
               sample_r = (short) ((buffer[off+3] << 8) | (buffer[off+2] & 0xff));
               off += 4;
            } else {
               sample_l = (short) ((buffer[off+1] << 8) | (buffer[off+0] & 0xff));
               off += 2;
               sample_r = sample_l;
            }

            // Only 44100 Hz input is filtered; other rates pass through as stereo.
            if (sampleRate != 44100) {
                // Passed-through frames advance neither the fade nor the filter state.
                result[i + 0] = (byte) ((sample_l >> 0) & 0xff);
                result[i + 1] = (byte) ((sample_l >> 8) & 0xff);
                result[i + 2] = (byte) ((sample_r >> 0) & 0xff);
                result[i + 3] = (byte) ((sample_r >> 8) & 0xff);
                i += 4;
            } else {
                inputL = sample_l;
                inputR = sample_r;
                processSamples();

                // Clamps to the 16-bit range, then rounds away from zero: 1.6 becomes 2 and -1.6
                // becomes -2.
                if (outputL > 0) {
                    if (outputL > 32767) outputL = 32767;
                    sample_l  = (short) (outputL + 0.5);  result[i + 0] = (byte) ((sample_l >> 0) & 0xff);
                                                          result[i + 1] = (byte) ((sample_l >> 8) & 0xff);
                } else {
                    if (outputL < -32768) outputL = -32768;
                    sample_l  = (short) (outputL - 0.5);  result[i + 0] = (byte) ((sample_l >> 0) & 0xff);
                                                          result[i + 1] = (byte) ((sample_l >> 8) & 0xff);
                }
                if (outputR > 0) {
                    if (outputR > 32767) outputR = 32767;
                    sample_r  = (short) (outputR + 0.5);  result[i + 2] = (byte) ((sample_r >> 0) & 0xff);
                                                          result[i + 3] = (byte) ((sample_r >> 8) & 0xff);
                } else {
                    if (outputR < -32768) outputR = -32768;
                    sample_r  = (short) (outputR - 0.5);  result[i + 2] = (byte) ((sample_r >> 0) & 0xff);
                                                          result[i + 3] = (byte) ((sample_r >> 8) & 0xff);
                }

                i += 4;
            }
        }

        return result;
    }

    /**
     * Zeroes every delay row of both banks. Without immediately, the blend keeps fading from its
     * current value.
     */
    public void reset(boolean immediately) {
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 2; j++)
                 stateL[i][j] = 0.0;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 2; j++)
                 stateR[i][j] = 0.0;
        // Jump straight to the target mix instead of fading.
        if (immediately)
             snapBlend();
    }

    public void setEnabled(boolean enabled) { setTarget(enabled); }

    public boolean isEnabled() { return isActive(); }
}
