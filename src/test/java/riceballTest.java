/*
 * Each test builds a fresh sketch and runs setup(). It then sets the sketch's public input fields
 * (mouse position and button, key and keyPressed) and steps frames with loop(). Results are read
 * straight from the sketch's fields: state, stage_num, the ball's points, the level table indexed
 * y*40+x, the particle pool and the drawn frame. The tests rely on these state numbers: 0 to 3 for
 * the intro pages, 4 to start a run, 5 for play and 6 to 13 for the ending pages.
 */
import static org.junit.jupiter.api.Assertions.*;
import java.nio.file.*;
import org.junit.jupiter.api.*;

// Plays riceball headless through its own setup() and loop(), as a player's mouse and keys would.
class riceballTest {
  /**
   * JUnit's default lifecycle makes a new test instance per test method, so every test starts from
   * an unplayed sketch.
   */
  riceball r=new riceball();

  @BeforeEach void start(){
    r.setup();
    // A centred mouse sits in the dead zone, so the ball stays put; y 200 keeps the mouse clear of
    // the Retry circle near the top.
    r.mouseX=r.width/2;
    r.mouseY=200;
  }
  void frames(int n){for(int i=0;i<n;i++)r.loop();}
  /**
   * The button is down for one frame and up for the next, so code that acts on release sees both
   * edges.
   */
  void click(){r.mousePressed=true;r.loop();r.mousePressed=false;r.loop();}
  // a key held for some frames, then released for one
  void press(char k,int held){
    r.keyPressed=true;
    r.key=k;
    frames(held);
    // Only keyPressed is cleared; key keeps the last character.
    r.keyPressed=false;
    r.loop();
  }
  /**
   * State 4 loads stage one on this loop and moves to play. Overwriting stage_num and calling
   * loadStage again then swaps in the wanted stage.
   */
  void play(int stage){
    r.state=4;
    r.loop();
    r.stage_num=stage;
    r.loadStage();
  }
  // frames until the ball's centre passes x, or -1 when it does not within n frames
  int rollRightPast(float x,int n){
    // The right edge of the window is as far off centre as the mouse can be, which gives the
    // fastest roll right.
    r.mouseX=r.width-1;
    for(int f=0;f<n;f++){
      r.loop();
      if(r.ball.pts[0].pos.x>x)return f;
    }
    return -1;
  }
  // release the mouse over the Retry circle
  void retry(){
    r.mouseX=r.width/2;
    r.mouseY=24;
    click();
    r.mouseY=200;
  }
  boolean particle(int col){
    // Every slot of the pool up to PAR_MAX is scanned, but dead slots are skipped even if their
    // colour matches.
    for(int i=0;i<r.PAR_MAX;i++)if(r.pars.alives[i]&&r.pars.cols[i]==col)return true;
    return false;
  }

  @Test void clicksGoThroughTheIntroPagesToStageOne(){
    for(int s=1;s<=3;s++){
      r.mousePressed=true;
      frames(2); // a held button counts once
      r.mousePressed=false;
      r.loop();
      assertEquals(s,r.state);
    }
    // The fourth press moves 3 to 4 on its first frame; the following loop turns 4 into 5 and
    // loads stage 0.
    r.mousePressed=true;
    r.loop();
    assertEquals(4,r.state);
    r.loop();
    assertEquals(5,r.state);
    assertEquals(0,r.stage_num);
  }

  @Test void startingARunLoadsStageOneFromItsMap(){
    r.state=4;
    r.loop();
    assertEquals(40,r.WIDTH);
    assertEquals(9,r.HEIGHT);
    assertEquals(1,r.table[0]);
    // The cell at row 6, column 15 is index 6*40+15 = 255.
    assertEquals(3,r.table[6*40+15]);
    assertEquals(2,r.table[5*40+37]);
    assertEquals(0,r.table[4*40+2]);
    assertEquals(2.5f,r.ball.pts[0].pos.x);
    assertEquals(4.5f,r.ball.pts[0].pos.y);
    assertTrue(r.millis()-r.time<1000);
    r.loop();
    // The Retry circle is checked only after a second loop, because the first loop of state 4
    // loads the stage.
    assertEquals(0xff505078,r.frame.getRGB(r.width/2,40)); // the Retry circle
  }

  @Test void theMouseOffCentreRollsTheBallAndWallsHoldIt(){
    play(0);
    frames(60);
    float x=r.ball.pts[0].pos.x,y=r.ball.pts[0].pos.y;
    assertEquals(2.5f,x,0.5f); // the dead zone leaves it
    assertTrue(y>6.5f&&y<8,"gravity puts it on the floor: "+y);
    // The result must be above 0, so the ball may not already be past x 8, and -1 (never passed)
    // fails too.
    assertTrue(rollRightPast(8,120)>0);
    r.mouseX=0;
    frames(180);
    assertTrue(r.ball.pts[0].pos.x<6,"rolls back left: "+r.ball.pts[0].pos.x);
    for(int i=0;i<r.ball.pts.length;i++)assertTrue(r.ball.pts[i].pos.y<8);
  }

  @Test void holdingSqueezesTheBallAndReleasingSpringsIt(){
    play(0);
    r.mousePressed=true;
    frames(2);
    assertEquals(0.75f,r.ball.scale);
    r.mousePressed=false;
    r.loop();
    // Releasing springs the scale to twice the squeezed 0.75. It then eases back by 0.05 a frame
    // at first, reaching 1 within 100 frames.
    assertEquals(1.5f,r.ball.scale);
    r.loop();
    assertEquals(1.45f,r.ball.scale,1e-5f);
    frames(100);
    assertEquals(1,r.ball.scale,1e-3f);
    assertNotEquals(2.5f,r.ball.pts[0].pos.x); // a release away from Retry keeps the ball
  }

  @Test void upAndDownZoom(){
    play(0);
    r.keyPressed=true;
    // UP is a key code cast to char, the same value BApplet stores for keys that type no
    // character.
    r.key=(char)riceball.UP;
    frames(100);
    // 100 frames of holding are enough to reach the zoom limits asserted, 20 for UP and 5 for
    // DOWN.
    assertEquals(20,r.SCALE,0.1f);
    r.key=(char)riceball.DOWN;
    frames(100);
    assertEquals(5,r.SCALE,0.1f);
  }

  @Test void waterSlowsTheBallAndSplashes(){
    play(0);
    // The same drop is timed at x 9.5 and at 18.5; the test needs the second to take more than 5
    // frames longer.
    int dry=fallFrom(9.5f),wet=fallFrom(18.5f);
    assertTrue(wet>dry+5,"dry "+dry+", wet "+wet);
    assertTrue(particle(0xff8080ff));
  }
  // frames for the ball dropped at column x to sink below y 7
  int fallFrom(float x){
    r.loadStage();
    // loadStage puts the centre at x 2.5, so shifting by x-2.5 drops the ball at x.
    r.ball.trans(r.new Vec(x-2.5f,0));
    int f=0;
    for(;f<1000&&r.ball.pts[0].pos.y<=7;f++)r.loop();
    return f;
  }

  @Test void hitsBreakAYellowBlock(){
    play(1); // stage 2: a yellow column at x 13
    boolean sparks=false;
    int f=0;
    r.mouseX=r.width-1;
    // The run stops when the centre passes x 15, beyond the yellow column at 13, or after 600
    // frames.
    for(;f<600&&r.ball.pts[0].pos.x<15;f++){
      r.loop();
      sparks|=particle(0xffffee80);
    }
    assertTrue(f<600,"the ball gets through");
    assertTrue(sparks);
    int broken=0;
    // Column 13, rows 4 to 7, holds the yellow block; any cell there at 100 or more counts as
    // broken.
    for(int y=4;y<8;y++)if(r.table[y*40+13]>=100)broken++;
    assertTrue(broken>0);
  }

  @Test void retryReloadsTheStage(){
    play(1);
    assertTrue(rollRightPast(14,600)>0);
    // After the ball passes, the floor cell under the column holds more than 4; retry must restore
    // every cell of the column to 4.
    assertTrue(r.table[7*40+13]>4);
    retry();
    assertEquals(2.5f,r.ball.pts[0].pos.x);
    assertEquals(4.5f,r.ball.pts[0].pos.y);
    for(int y=4;y<8;y++)assertEquals(4,r.table[y*40+13]);
    assertEquals(1,r.stage_num);
  }

  @Test void nSkipsOneStagePerPress(){
    play(0);
    press('x',1);
    assertEquals(0,r.stage_num);
    press('n',3);
    assertEquals(1,r.stage_num);
    press('N',1);
    assertEquals(2,r.stage_num);
  }

  @Test void everyStageIsFinishedByRollingIntoItsGoal(){
    play(0);
    for(int s=0;s<25;s++){
      // rarely the soft ball folds inside out and rolls the other way: then retry, as a player would
      for(int tries=0;r.stage_num==s&&r.state==5;tries++){
        // tries<2 allows at most one retry per stage.
        assertTrue(tries<2,"stage "+(s+1)+" is finished");
        if(tries>0)retry();
        r.mouseX=r.width-1;
        // Each attempt is capped at 5000 frames and ends as soon as the stage changes or play
        // ends.
        for(int f=0;f<5000&&r.stage_num==s&&r.state==5;f++)r.loop();
      }
    }
    assertEquals(6,r.state);
  }

  @Test void afterTheLastStageComeTheEndingPagesThenANewRun(){
    play(24);
    // Skipping the last stage, 24, leads to state 6 after one more loop instead of loading a next
    // stage.
    press('n',1);
    r.loop();
    assertEquals(6,r.state);
    assertTrue(r.finished_time>=r.time);
    for(int s=7;s<=13;s++){
      click();
      assertEquals(s,r.state);
    }
    // The click after page 13 returns to state 0; four more clicks pass the intro and start a new
    // run at stage 0 with a fresh time.
    click();
    assertEquals(0,r.state);
    for(int s=0;s<4;s++)click();
    assertEquals(5,r.state);
    assertEquals(0,r.stage_num);
    assertTrue(r.time>=r.finished_time);
  }

  @Test void saveImagesWritesTheStagesToOutTxt() throws Exception{
    // out.txt is written to the working directory and is deleted in finally even when an assertion
    // fails.
    Path out=Paths.get("out.txt");
    try{
      r.saveImages();
      String s=Files.readString(out);
      assertTrue(s.startsWith("stage_images=new BImage[25];\n"));
      assertTrue(s.contains("color[] img0={-1,-1,"));
      assertTrue(s.contains("stage_images[0].width=40;\nstage_images[0].height=9;\n"));
    }finally{
      Files.deleteIfExists(out);
    }
  }
}
