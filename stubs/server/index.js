// Stand-in for the app's Parse backend: the real Parse Server on PostgreSQL, with cloud code, a push adapter that
// records pushes in a file (stand-in for the push service) and a stand-in Facebook auth check.
const path = require('path');
// parse-server's file logs go to the gitignored data/ (read when parse-server is loaded)
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || path.join(__dirname, 'data/logs');
const express = require('express');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PORT || 1338);
const pushLog = process.env.PUSH_LOG || path.join(__dirname, 'pushes.jsonl');

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5544/parse',
    appId: 'socialReminderApp',
    clientKey: 'socialReminderClientKey',
    masterKey: 'socialReminderMasterKey',
    serverURL: `http://127.0.0.1:${port}/parse`,
    cloud: path.join(__dirname, 'cloud/main.js'),
    allowClientClassCreation: true,
    push: { adapter: require('./adapters/file-push')(pushLog) },
    auth: {
      facebook: {
        module: path.join(__dirname, 'adapters/facebook-auth.js'),
        appIds: ['socialReminderFacebookApp'],
        accountsFile: process.env.FB_ACCOUNTS || path.join(__dirname, '../facebook-accounts.json'),
      },
    },
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server listening on 127.0.0.1:${port}, pushes -> ${pushLog}`));
}

main().catch(e => { console.error(e); process.exit(1); });
