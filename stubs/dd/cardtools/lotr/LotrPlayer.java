/*
 * Stand-in for the card game, which is a separate program delivered by the update server and not part of Card Tools.
 * The launcher starts it as `java -cp <bin jars> dd.cardtools.lotr.LotrPlayer -screendevice=N`; it only says so.
 */
package dd.cardtools.lotr;

public final class LotrPlayer {

    private LotrPlayer() {

    }

    public static void main(String[] args) {
        System.out.println("LotrPlayer stand-in started with arguments: " + String.join(" ", args));
    }
}
