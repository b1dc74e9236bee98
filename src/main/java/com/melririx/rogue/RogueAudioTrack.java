/*
 * Plays generated 16-bit stereo PCM at 44.1 kHz on a dedicated thread. Start sets both static
 * flags and launches the worker at maximum priority. The worker repeatedly asks
 * RogueActivity.RenderAudio to fill a sample buffer and writes it to an AudioTrack until s_bRun is
 * cleared. Stop clears s_bRun, then polls until the worker clears s_bRunning after releasing the
 * track, so Stop blocks until playback has ended. Both flags are volatile so each thread sees the
 * other's writes.
 */
package com.melririx.rogue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class RogueAudioTrack
{
    private static class RogueAudioTrackTask extends Thread
    {
        @Override
        public void run()
        {
            int buffer_frames, buffer_bytes;

            // getMinBufferSize returns bytes, and a frame is 4 bytes (2 channels of 2-byte
            // samples), so 3528 bytes becomes 882 frames.
            buffer_frames = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) / 4;

            RogueActivity.Log_d("[RogueAudioTrack] creating AudioTrack");
            AudioTrack audio;
            // The track buffer is twice the minimum, so 882 frames gives 7056 bytes.
            buffer_bytes = buffer_frames * 4 * 2;
            try
            {
                audio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffer_bytes, AudioTrack.MODE_STREAM);
            }
            catch ( IllegalArgumentException e )
            {
                RogueActivity.Log_e(e, "[RogueAudioTrack] Exception creating AudioTrack");
                RogueActivity.Log_d("[RogueAudioTrack] thread done!");
                // Clearing both flags on failure lets Stop return at once and lets a later Start
                // try again.
                s_bRun = false;
                s_bRunning = false;
                return;
            }

            try
            {
                audio.play();

                // Left and right samples are interleaved, so each pass renders buffer_frames
                // frames, half the track buffer.
                short[] samples = new short[buffer_frames * 2];
                RogueActivity.Log_d("[RogueAudioTrack] running");
                while ( s_bRun )
                {
                    RogueActivity.RenderAudio(samples);
                    // In stream mode write blocks until the samples are queued, which paces this
                    // loop to the playback rate.
                    audio.write(samples, 0, samples.length);
                }

                audio.stop();
            }
            catch ( IllegalStateException e )
            {
                RogueActivity.Log_e(e, "[RogueAudioTrack] Exception playing AudioTrack");
            }
            // Runs even after an IllegalStateException, so the track is freed before s_bRunning
            // drops.
            audio.release();

            RogueActivity.Log_d("[RogueAudioTrack] thread done!");
            // Cleared last, so Stop returns only after the track is released.
            s_bRunning = false;
        }
    }

    static volatile boolean s_bRun = false;
    static volatile boolean s_bRunning = false;

    public static void Start()
    {
        RogueActivity.Log_d("[RogueAudioTrack] Start");

        // A second Start while the worker is still alive only logs.
        if ( s_bRunning )
            RogueActivity.Log_d("[RogueAudioTrack] Start - Already running!");
        else
        {
            s_bRun = true;
            s_bRunning = true;
            Thread audio_thread = new RogueAudioTrackTask();
            audio_thread.setPriority(Thread.MAX_PRIORITY);
            audio_thread.start();
        }
    }

    public static void Stop()
    {
        RogueActivity.Log_d("[RogueAudioTrack] Stop");

        s_bRun = false;

        // Wait for running to flip to false

        while ( s_bRunning )
        {
            try
            {
                // Interrupts are ignored and the wait continues.
                Thread.sleep(1);
            }
            catch ( java.lang.InterruptedException e)
            {
                // do nothing
            }
        }

        RogueActivity.Log_d("[RogueAudioTrack] Stopped");
    }
}
