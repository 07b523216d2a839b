// Stand-in for the push service (GCM): "delivers" by appending one JSON line per installation to a file.
const fs = require('fs');

module.exports = function filePushAdapter(file) {
  return {
    getValidPushTypes() {
      return ['android'];
    },
    // Parse Server's StatusHandler counts results of the form {device: {deviceType, deviceToken}, transmitted}
    async send(body, installations, pushStatusId) {
      const time = new Date().toISOString();
      const lines = installations.map(i => JSON.stringify({
        time, pushStatusId,
        installationId: i.installationId, deviceType: i.deviceType, deviceToken: i.deviceToken,
        channels: i.channels, data: body.data,
      }));
      fs.appendFileSync(file, lines.join('\n') + '\n');
      return installations.map(i => ({
        device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
        transmitted: true,
      }));
    },
  };
};
