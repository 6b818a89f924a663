import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

public class racine2courbe extends Applet {
    static final long serialVersionUID = 180212L;

    controles controls; // le panneau de contrôle
    dessin canvas; // le panneau sur lequel on trace

    private int gparmi(String pnom, int defaut) {
        int r;
        try {
            // A missing parameter gives null and a bad one a NumberFormatException; both fall back
            // to the default.
            r = Integer.parseInt(getParameter(pnom));
        } catch (NumberFormatException | NullPointerException e) {
            r = defaut;
        }
        return r;
    }

    public void init() {
        setFont(new Font("Arial", Font.PLAIN, 10));
        setLayout(new BorderLayout());
        canvas = new dessin(gparmi("nboulesb", 20), gparmi("nboulesr", 1000));
        controls = new controles(canvas, gparmi("delai", 10));
        add(controls, BorderLayout.NORTH);
        add(canvas, BorderLayout.CENTER);
    }

    // l'applet quitte sa page : le thread de tirage s'arrête
    public void destroy() {
        controls.th.interrupt();
    }

    public String getAppletInfo() {
        return "racine2courbe par a. Martin";
    }

    protected class dessin extends Panel {
        static final long serialVersionUID = 180212L;

        Image img;
        Graphics g;
        int nboulesb; // nombre de boules bleues
        int nboulesr; // nombre de boules rouges
        volatile int total; // lu par le thread de controles, écrit par paint()
        int w;
        int h;
        int abs; // abcisse du pixel courant
        int racine2; // ordonnée de la ligne repère
        int ntirages; // nombre de tirages tracés
        boolean retrace;
        boolean reinit;
        Random rnd;

        public dessin(int nb, int nr) {
            nboulesb = nb;
            nboulesr = nr;
            rnd = new Random();
            retrace = true;
            reinit = true;
        }

        // mise à jour minimum de l'image : on peint sans nettoyer l'image
        // auparavant.
        public void update(Graphics g) {
            paint(g);
        }

        // on peint l'image dans le composant
        public void paint(Graphics graphics) {
            // A new offscreen image is made on first paint or after a resize, and the curve
            // restarts from the left edge.
            if (img == null || w != getSize().width || h != getSize().height) {
                w = getSize().width;
                h = getSize().height;
                img = createImage(w, h);
                this.g = img.getGraphics();
                // Height of the reference line where blue/total equals sqrt(0.5); with h = 400, (1
                // - 0.7071) * 400 gives 117.
                racine2 = (int) ((1 - Math.sqrt(0.5)) * h);
                abs = w;
                reinit = true;
            }
            // réinitialisation, ou bord droit atteint : on repart de la gauche
            if (reinit || abs >= w) {
                if (reinit) {
                    reinit = false;
                    // ok sets total with the counts and reinit takes it again, so the ratio is always
                    // taken against the ball count set by the last ok.
                    synchronized (this) {
                        total = nboulesb + nboulesr;
                    }
                    ntirages = 0;
                }
                g.setColor(Color.white);// nettoyer l'image
                g.fillRect(0, 0, w, h);
                abs = 0;
                g.setColor(Color.yellow);// ligne repère
                g.drawLine(0, racine2, w, racine2);
            }
            // on trace les points de la courbe
            if (retrace) {
                retrace = false;
                g.setColor(Color.blue);
                // ordonnée 0 en bas comme sur un repère totalement gradué.
                g.fillRect(abs++, h - (nboulesb * h) / total, 1, 1);
                ntirages++;
            }
            // on dessine l'image sur l'écran
            graphics.drawImage(img, 0, 0, this);
        }
    }

    protected class controles extends Panel implements ActionListener, Runnable {
        static final long serialVersionUID = 180212L;

        dessin canvas;
        TextField tboulesb;
        TextField tboulesr;
        Button ok;
        Thread th;
        Label bsr;
        Label tntirages;
        int delai;

        private TextField atf(String lib, int l) {
            Label lbl;
            lbl = new Label(lib);
            lbl.setBackground(Color.lightGray);
            add(lbl);
            // The label is added here but the field is returned unadded so the caller places it
            // after the label.
            return new TextField(l);
        }

        private TextField ajouttf(String lib, int l, int valeur) {
            TextField tf;
            tf = atf(lib, l);
            tf.setText(Integer.toString(valeur));
            return tf;
        }

        private Button ajoutb(String texte) {
            Button b;

            b = new Button(texte);
            b.addActionListener(this);
            return b;
        }

        public controles(dessin canvas, int delai) {
            this.canvas = canvas;
            this.delai = delai;

            setBackground(Color.lightGray);
            tboulesb = ajouttf("Boules bleues :", 5, canvas.nboulesb);
            add(tboulesb);

            tboulesr = ajouttf("Boules rouges :", 5, canvas.nboulesr);
            add(tboulesr);

            add(ok = ajoutb("ok"));

            // informations sur les tirages
            tntirages = new Label("nbre tirages =      ");
            tntirages.setBackground(Color.white);
            add(tntirages);

            bsr = new Label("b / total =      ");
            bsr.setBackground(Color.white);
            add(bsr);

            // The drawing thread starts as soon as the controls exist, before the canvas has been
            // painted.
            th = new Thread(this);
            th.start();
        }

        private int pint(TextField tf, int defaut) {
            int vl = defaut;
            try {
                vl = Integer.parseInt(tf.getText());
            } catch (NumberFormatException e) {
            }
            // Zero or negative values keep the previous count, which also keeps total above zero;
            // the field is rewritten with the value used.
            if (vl <= 0)
                vl = defaut;
            tf.setText(Integer.toString(vl));
            return vl;
        }

        public void run() {
            // attendre que canvas.paint() soit passé une première fois,
            // ce qui donne une valeur à canvas.total
            while (canvas.total == 0 && !th.isInterrupted())
                ;
            int nb, ntr;
            while (true) {
                try {
                    Thread.sleep(delai);
                } catch (InterruptedException e) {
                    return; // destroy() arrête le thread
                }
                // Two draws from the same urn: only when both land on a blue ball does a blue turn
                // red, otherwise a red turns blue. The counts move by one each step, so their sum
                // stays equal to total.
                synchronized (canvas) {
                    nb = canvas.rnd.nextInt(canvas.total);
                    ntr = canvas.rnd.nextInt(canvas.total);
                    if (nb < canvas.nboulesb && ntr < canvas.nboulesb) {
                        canvas.nboulesb--;
                        canvas.nboulesr++;
                    } else {
                        canvas.nboulesb++;
                        canvas.nboulesr--;
                    }
                }
                canvas.retrace = true;
                canvas.repaint();

                // informations sur les tirages
                tntirages.setText("nbre tirages = " + canvas.ntirages);
                // Integer percentage then divided by 100.0 gives two decimals, e.g. 707 blue of
                // 1000 gives 70 then 0.7.
                bsr.setText("b / total = " + canvas.nboulesb * 100 / canvas.total / 100.0);
            }
        }

        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == ok) {
                synchronized (canvas) {
                    canvas.nboulesb = pint(tboulesb, canvas.nboulesb);
                    canvas.nboulesr = pint(tboulesr, canvas.nboulesr);
                    canvas.total = canvas.nboulesb + canvas.nboulesr;
                }
                // Both flags are set so the next paint resets total and the draw count and clears
                // the image.
                canvas.retrace = canvas.reinit = true;
                canvas.repaint();
            }
        }
    }

    public static void main(String[] args) {
        int width = 600;
        int height = 400;

        racine2courbe pgm = new racine2courbe();
        pgm.init();
        pgm.start();
        Frame f = new Frame("racine2courbe");
        f.addWindowListener(new fermer());
        f.add(pgm);
        f.setSize(width, height);
        f.setVisible(true);
    }

    protected static final class fermer extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            System.exit(0);
        }
    }
}
