package unnamed;

/**
 * Server push / update-check service driven by the start-up screen (StatusCanvas mode 3).
 */
public class PushService {

    public void select(long id) {
        // step 3: select the pushed item id (-1 = none)
    }

    public void update(boolean a, boolean b) {
        // step 3: run the update check
    }
}
