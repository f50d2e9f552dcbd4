/*
 * Collects random bytes through a dialog: each mouse move or key press inside it calls the base
 * class's event() and advances a progress bar. When event() reports enough bytes, stopRuning
 * disposes the dialog from the Swing event thread. After the runner returns, collection is refused
 * with RandomRefuseException if the closed flag is set.
 */
package ru.ZalteVio.JCP.Random;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Окно биологического датчика: пользователь двигает мышь или нажимает клавиши,
 * пока шкала не заполнится.
 */
public class BioRandomFrame extends AbstractBioRandom {

    /** Окно закрыто пользователем. */
    volatile boolean closed = false;

    private JDialog dialog;

    @Override
    protected void collect() {
        // Reset on every call so a refusal from an earlier collection does not carry over.
        closed = false;
        dialog = new JDialog((java.awt.Frame) null, "Датчик случайных чисел", true);
        final JProgressBar bar = new JProgressBar(0, 100);
        dialog.getContentPane().add(new JLabel("Нажимайте клавиши или перемещайте указатель мыши в окне"),
            BorderLayout.NORTH);
        dialog.getContentPane().add(bar, BorderLayout.CENTER);
        dialog.setSize(420, 200);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowCloseListener(this));
        dialog.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                onEvent(bar);
            }
        });
        dialog.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                onEvent(bar);
            }
        });
        // collect() continues only after runner.run() returns, and the closed check below depends
        // on that order.
        DialogRunner runner = new DialogRunner(dialog);
        runner.run();
        if (closed) {
            throw new RandomRefuseException();
        }
    }

    private void onEvent(JProgressBar bar) {
        boolean done = event();
        // progress() is a fraction, e.g. 0.5 after half the bytes, which shows as 50 on the 0-100
        // bar.
        bar.setValue((int) (progress() * 100));
        if (done) {
            stopRuning();
        }
    }

    /** Закрывает окно. */
    void stopRuning() {
        // Disposal is queued on the event thread rather than done inline.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.dispose();
                }
            }
        });
    }
}
