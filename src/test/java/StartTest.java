import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theStartReachesTheMainMenu()
    {
        Game game = Game.boot(false).await(91).await(92).await(91);
        game.await(91);
        Game.sleep(5000);
        game.press(Game.FIRE).await(80);
        assertEquals(0, game.get("menuId"));
    }
}
