/*
 * Exercises the racine2courbe program under JUnit in two ways: through its main method, which
 * opens a frame titled with the program's name, or as an applet that reads its parameters from a
 * stub. Each test then polls fields on the program's canvas and controls until they reach the
 * expected state. The attendre helper does all the waiting, and both demarrer and applet return
 * only after the first draw has set a nonzero total. Clicks on ok are simulated by filling the
 * text fields and dispatching an ActionEvent. The fermeture test runs this class's main in a
 * separate JVM so the window-closing path can end a whole process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

public class racine2courbeTest {
    /**
     * Packed ARGB ints, compared directly with BufferedImage.getRGB results in the pixel checks
     * below.
     */
    static final int BLEU = Color.blue.getRGB(), BLANC = Color.white.getRGB();

    /**
     * Polls instead of blocking, so the condition is re-read every 10 ms while other threads keep
     * updating the program; after 30 seconds fail throws an AssertionError, which ends the loop.
     */
    static void attendre(String quoi, BooleanSupplier condition) throws InterruptedException {
        long fin = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > fin)
                fail("attendu en vain : " + quoi);
            Thread.sleep(10);
        }
    }

    // la fenêtre ouverte par main
    static Frame fenetre() throws InterruptedException {
        // A one-element array lets the lambda hand the found frame out, because captured locals
        // must be effectively final; if several showing frames carry the title, the last one
        // listed wins.
        Frame[] r = new Frame[1];
        attendre("la fenêtre", () -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getTitle().equals("racine2courbe"))
                    r[0] = f;
            return r[0] != null;
        });
        return r[0];
    }

    static racine2courbe demarrer() throws Exception {
        racine2courbe.main(new String[0]);
        // Component 0 of the frame is expected to be the program itself.
        racine2courbe pgm = (racine2courbe) fenetre().getComponent(0);
        attendre("le premier tracé", () -> pgm.canvas.total > 0);
        return pgm;
    }

    // l'applet dans une page hôte, jouée ici par un AppletStub qui ne sert que getParameter
    static racine2courbe applet(Map<String, String> parametres) throws Exception {
        racine2courbe pgm = new racine2courbe();
        // Only getParameter carries data; the other stub methods return fixed values so that init
        // can run with no browser.
        pgm.setStub(new AppletStub() {
            public String getParameter(String nom) { return parametres.get(nom); }
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) {}
        });
        // init runs before the frame is shown, so the parameters have been read from the stub
        // before anything is drawn.
        pgm.init();
        Frame f = new Frame();
        f.add(pgm);
        f.setSize(600, 400);
        f.setVisible(true);
        attendre("le premier tracé", () -> pgm.canvas.total > 0);
        return pgm;
    }

    static void ok(racine2courbe pgm, String bleues, String rouges) throws Exception {
        pgm.controls.tboulesb.setText(bleues);
        pgm.controls.tboulesr.setText(rouges);
        // invokeAndWait runs the click on the event thread and returns only once the listener is
        // done, so assertions made right after ok already see its effect.
        EventQueue.invokeAndWait(() -> pgm.controls.ok.dispatchEvent(
                new ActionEvent(pgm.controls.ok, ActionEvent.ACTION_PERFORMED, "ok")));
    }

    @After
    public void fermer() {
        // Every frame is disposed, not only the program's, so fenetre in the next test cannot find
        // a window left over from this one.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    @Test
    public void demarrage() throws Exception {
        racine2courbe pgm = demarrer();
        assertEquals(new Dimension(600, 400), pgm.getParent().getSize());
        assertEquals("Boules bleues :", ((Label) pgm.controls.getComponent(0)).getText());
        assertEquals("Boules rouges :", ((Label) pgm.controls.getComponent(2)).getText());
        assertEquals("ok", pgm.controls.ok.getLabel());
        // The controls must sit above the canvas.
        assertTrue(pgm.controls.getY() < pgm.canvas.getY());
        // sans page hôte, les trois paramètres prennent leur valeur par défaut
        assertEquals("20", pgm.controls.tboulesb.getText());
        assertEquals("1000", pgm.controls.tboulesr.getText());
        assertEquals(10, pgm.controls.delai);
    }

    @Test
    public void simulation() throws Exception {
        racine2courbe pgm = demarrer();
        racine2courbe.dessin d = pgm.canvas;
        racine2courbe.controles c = pgm.controls;
        // The count must be positive with no leading zero, and the ratio needs one digit before
        // the decimal point.
        attendre("les tirages comptés", () -> c.tntirages.getText().matches("nbre tirages = [1-9]\\d*")
                && c.bsr.getText().matches("b / total = \\d\\.\\d+"));
        // Starting from 20 blues out of 1000, the blue count has to grow past 40.
        attendre("la part de bleues qui monte", () -> d.nboulesb > 40);
        // Scans column 0, where plotting starts, for any blue pixel.
        attendre("un point de la courbe", () -> {
            for (int y = 0; y < d.h; y++)
                if (((BufferedImage) d.img).getRGB(0, y) == BLEU)
                    return true;
            return false;
        });
        // A yellow mark is expected at the right edge, on row racine2.
        assertEquals(Color.yellow.getRGB(), ((BufferedImage) d.img).getRGB(d.w - 1, d.racine2));
    }

    @Test
    public void ok() throws Exception {
        racine2courbe pgm = demarrer();
        ok(pgm, "100", "300");
        // 100 + 300 = 400, which confirms the click applied both fields.
        attendre("le nouveau total", () -> pgm.canvas.total == 400);
        assertEquals("100", pgm.controls.tboulesb.getText());
        assertEquals("300", pgm.controls.tboulesr.getText());
    }

    @Test
    public void parametres() throws Exception {
        racine2courbe pgm = applet(Map.of("nboulesb", "30", "nboulesr", "70", "delai", "1000000"));
        assertEquals(30, pgm.canvas.nboulesb);
        assertEquals(70, pgm.canvas.nboulesr);
        assertEquals(1000000, pgm.controls.delai);
        assertTrue(pgm.getAppletInfo().startsWith("racine2courbe"));
        // absent ou mal formé : valeur par défaut
        pgm = applet(Map.of("nboulesb", "trente", "delai", ""));
        assertEquals("20", pgm.controls.tboulesb.getText());
        assertEquals("1000", pgm.controls.tboulesr.getText());
        assertEquals(10, pgm.controls.delai);
    }

    // le programme lancé à part, qu'on ferme comme le ferait l'utilisateur
    public static void main(String[] args) throws Exception {
        racine2courbe.main(args);
        Frame f = fenetre();
        // main returns right after posting the event, so the child JVM's exit status depends only
        // on how the program handles the close.
        EventQueue.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    public void fermeture() throws Exception {
        // Runs this class's main in a fresh JVM with the same classpath; inheritIO shows its
        // output here.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "racine2courbeTest").inheritIO().start();
        try {
            // waitFor returns false if the 60 seconds pass first.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            // Kills the child even when an assertion has failed.
            p.destroyForcibly();
        }
    }

    // seules deux bleues changent une bleue en rouge : la part de bleues se fixe vers racine(0,5)
    @Test
    public void regleDeLUrne() throws Exception {
        racine2courbe.dessin d = applet(Map.of("nboulesb", "20", "nboulesr", "980", "delai", "1")).canvas;
        attendre("2500 tirages", () -> d.ntirages >= 2500);
        // The two counts are read one after the other while draws go on, so the sum is checked to
        // still be 1000.
        attendre("le total gardé", () -> d.nboulesb + d.nboulesr == 1000);
        // sqrt(0.5) is about 0.707, so between roughly 657 and 757 blues out of 1000 pass.
        assertEquals(Math.sqrt(0.5), d.nboulesb / 1000.0, 0.05);
    }

    @Test
    public void champsInvalides() throws Exception {
        racine2courbe pgm = applet(Map.of("delai", "1000000"));
        // Empty, non-numeric, zero and negative counts must each leave both counts and both fields
        // at their defaults.
        for (String mauvais : new String[] { "", "abc", "0", "-5" }) {
            ok(pgm, mauvais, mauvais);
            assertEquals(20, pgm.canvas.nboulesb);
            assertEquals(1000, pgm.canvas.nboulesr);
            assertEquals("20", pgm.controls.tboulesb.getText());
            assertEquals("1000", pgm.controls.tboulesr.getText());
        }
    }

    // la courbe repart de la gauche au bord droit et après ok ; l'ordonnée 0 est en bas
    @Test
    public void courbe() throws Exception {
        racine2courbe.dessin d = applet(Map.of("nboulesb", "25", "nboulesr", "75", "delai", "1000000")).canvas;
        // Forces one draw step by setting retrace and calling paint directly on the event thread.
        Runnable point = () -> {
            d.retrace = true;
            d.paint(d.getGraphics());
        };
        // With 25 blues out of 100, the point sits a quarter of h up from the bottom row.
        int y = d.h - d.h / 4;
        EventQueue.invokeAndWait(point);
        BufferedImage img = (BufferedImage) d.img;
        assertEquals(BLEU, img.getRGB(0, y));
        assertEquals(BLEU, img.getRGB(1, y));
        // The initial draw and the forced one make two draws, plotted at columns 0 and 1.
        assertEquals(2, d.ntirages);
        // Putting the pen at the right edge makes the next point wrap to column 0, and column 1 is
        // blank again.
        d.abs = d.w;
        EventQueue.invokeAndWait(point);
        assertEquals(BLEU, img.getRGB(0, y));
        assertEquals(BLANC, img.getRGB(1, y));
        assertEquals(3, d.ntirages);
        // 30 + 10 gives a total of 40; the draw count restarts at 1, the point goes to row h -
        // 30h/40, and the old row is cleared.
        ok((racine2courbe) d.getParent(), "30", "10");
        EventQueue.invokeAndWait(() -> d.paint(d.getGraphics()));
        assertEquals(40, d.total);
        assertEquals(1, d.ntirages);
        assertEquals(BLEU, img.getRGB(0, d.h - 30 * d.h / 40));
        assertEquals(BLANC, img.getRGB(0, y));
    }
}
