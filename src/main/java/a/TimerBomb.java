package a;

import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Graphics;

public class TimerBomb {
    int leftTime;
    short Index,  drawCount;
    short xloc, yloc;
    short place;

    /**
     * Place 0xFF is not drawn, and a leftTime of 0xFFFF has no countdown. Each draw call counts
     * one tick, and 16 ticks make one shown unit (160 shows 10).
     */
    public void DrawTimerBomb() {
        if (place == 0xFF) {
            return;
        }
        int modX = xloc - R6Kernel.BackShowX - 5,
                modY = yloc - R6Kernel.BackShowY - 4;
        // Bit 1 of drawCount flips every 2 calls. When Index equals R6Assistant.activeBomb, bit 2 hides the
        // timer in alternate 4-call spans.
        R6Kernel.DrawAnimationObj(6, drawCount >> 1 & 0x01, modX, modY, 16, 12);
        if (leftTime != 0xFFFF) {
            if ((R6Assistant.activeBomb != Index) || ((drawCount >> 2 & 0x01) == 0)) {
                R6Kernel.Exg.fillRect(modX + 1, modY - 9, 9, 7);
                R6Kernel.drawTimer(leftTime >> 4);
                R6Kernel.Exg.drawImage(R6Kernel.TimerBombImg.getImage(), modX - 2, modY - 8, Graphics.TOP | Graphics.LEFT);
            }
            // leftTime stays at 0, so Dead, deathReason and the vibration repeat on every later draw.
            if (leftTime == 0) {
                R6Assistant.Dead = true;
                R6Assistant.deathReason = 0;
                if (R6Assistant.VibratorOn) {
                    Vibrator.triggerVibrator(250);
                }
            } else {
                leftTime--;
            }
        }

        drawCount++;

    }
}
