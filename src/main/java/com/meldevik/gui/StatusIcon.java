package com.meldevik.gui;

import com.meldevik.data.ConnectionBase;
import com.meldevik.data.ConnectionStatusCallbackArgs;
import com.meldevik.data.ConnectionStatusCallbacks;
import com.meldevik.data.PreviewArgs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A small light in a window's header showing the state of the connection:  grey until there is
 * news, green while the server answers, red after the connection was lost.  The tool tip holds
 * the latest message.  Call dispose() when the header goes away.
 */
public class StatusIcon extends JLabel implements ConnectionStatusCallbacks {

    private static final Icon UNKNOWN = new Light(Color.GRAY);
    private static final Icon WORKING = new Light(new Color(0x00B000));
    private static final Icon LOST = new Light(Color.RED);

    private final ConnectionBase connectionBase;

    public StatusIcon() {
        setIcon(UNKNOWN);
        setToolTipText("Connecting");
        connectionBase = Environment.getInstance().getConnectionMaster().getConnectionBase();
        connectionBase.addConnectionStatusCallbacks(this);
    }

    public void dispose() {
        connectionBase.removeConnectionStatusCallbacks(this);
    }

    @Override
    public void onConnectionStatusUpdate(ConnectionBase sender,
            final ConnectionStatusCallbackArgs args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setIcon(args.isServerDisconnect() ? LOST : WORKING);
                setToolTipText(args.getMessage());
            }
        });
    }

    @Override
    public void onPreview(ConnectionBase sender, PreviewArgs args) {
    }

    /**
     * A filled circle.
     */
    private static class Light implements Icon {
        private static final int SIZE = 12;
        private final Color color;

        Light(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillOval(x + 1, y + 1, SIZE - 2, SIZE - 2);
            g.setColor(color.darker());
            g.drawOval(x + 1, y + 1, SIZE - 2, SIZE - 2);
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
